/*
 * Shared start-up of the two test stand-ins (stubs.accounts.TokenService, stubs.stratus.ObjectStore):
 * an HTTPS server on the address its domain setting names. Not part of the library.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public final class HttpsStandIn {

    private HttpsStandIn() {
    }

    /**
     * Serves the handler over HTTPS with the JVM's default TLS context (javax.net.ssl.keyStore) on
     * the host of the setting domainKey, resolved as the JVM resolves names (jdk.net.hosts.file),
     * and on its port. Without a port a free one is taken and written back into the setting.
     */
    public static HttpsServer serve(String domainKey, HttpHandler handler) throws IOException {
        URI domain = URI.create("https://" + Configuration.getString(domainKey));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(domain.getHost()), Math.max(domain.getPort(), 0)), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", handler);
        server.start();
        if (domain.getPort() < 0) {
            Configuration.setString(domainKey, domain.getHost() + ":" + server.getAddress().getPort());
        }
        return server;
    }

    /**
     * Sends the status and body, with a fresh x-sts-request-id as the object store's responses carry.
     */
    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("x-sts-request-id", UUID.randomUUID().toString());
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }
}
