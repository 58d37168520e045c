/*
 * Stand-in for the object store StratusClient talks to, for tests and the README example: a small
 * working store written from StratusClient's calls only. Served over HTTPS on the address of
 * stratus.resource.domain; each bucket is the host <bucket>.<stratus.resource.domain>. It keeps
 * buckets and objects in memory, answers bucket PUT/HEAD/DELETE and object PUT/GET/DELETE with
 * 200, 404 or 409, sends x-sts-request-id on every response and accepts only tokens granted by
 * the token stand-in (stubs.accounts.TokenService); others get 401.
 * main starts both stand-ins and keeps them running.
 */
package stubs.stratus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.HttpsStandIn;
import stubs.accounts.TokenService;

public final class ObjectStore {

    private static final Map<String, Map<String, byte[]>> BUCKETS = new ConcurrentHashMap<>();

    private ObjectStore() {
    }

    public static void main(String[] args) throws IOException {
        TokenService.start();
        start();
        System.out.println("Token service on https://" + Configuration.getString("accounts.internal.domain")
                + ", object store on https://<bucket>." + Configuration.getString("stratus.resource.domain"));
    }

    public static HttpsServer start() throws IOException {
        return HttpsStandIn.serve("stratus.resource.domain", ObjectStore::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String suffix = "." + URI.create("https://" + Configuration.getString("stratus.resource.domain")).getHost();
        host = host == null ? "" : URI.create("https://" + host).getHost().toLowerCase();
        if (!host.endsWith(suffix)) {
            HttpsStandIn.respond(exchange, 400, "Host is not a bucket of " + suffix.substring(1));
            return;
        }
        if (!TokenService.isGranted(exchange.getRequestHeaders().getFirst("Authorization"))) {
            HttpsStandIn.respond(exchange, 401, "Invalid or expired token");
            return;
        }
        String bucketName = host.substring(0, host.length() - suffix.length());
        String key = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        String method = exchange.getRequestMethod();
        Map<String, byte[]> bucket = BUCKETS.get(bucketName);
        if (key.isEmpty()) {
            if ("PUT".equals(method)) {
                HttpsStandIn.respond(exchange, BUCKETS.putIfAbsent(bucketName, new ConcurrentHashMap<>()) == null ? 200 : 409, "");
            } else if ("HEAD".equals(method)) {
                HttpsStandIn.respond(exchange, bucket == null ? 404 : 200, "");
            } else if ("DELETE".equals(method)) {
                HttpsStandIn.respond(exchange, BUCKETS.remove(bucketName) == null ? 404 : 200, "");
            } else {
                HttpsStandIn.respond(exchange, 405, method + " is not a bucket call");
            }
        } else if (bucket == null) {
            HttpsStandIn.respond(exchange, 404, "No bucket " + bucketName);
        } else if ("PUT".equals(method)) {
            byte[] content = exchange.getRequestBody().readAllBytes();
            boolean overwrite = "true".equals(exchange.getRequestHeaders().getFirst("overwrite"));
            byte[] earlier = overwrite ? bucket.put(key, content) : bucket.putIfAbsent(key, content);
            HttpsStandIn.respond(exchange, overwrite || earlier == null ? 200 : 409, "");
        } else if ("GET".equals(method)) {
            byte[] content = bucket.get(key);
            HttpsStandIn.respond(exchange, content == null ? 404 : 200, content == null ? ("No object " + key).getBytes() : content);
        } else if ("DELETE".equals(method)) {
            HttpsStandIn.respond(exchange, bucket.remove(key) == null ? 404 : 200, "");
        } else {
            HttpsStandIn.respond(exchange, 405, method + " is not an object call");
        }
    }
}
