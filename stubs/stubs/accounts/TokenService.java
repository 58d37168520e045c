/*
 * Stand-in for the accounts service's token endpoint, for tests and the README example. It is not
 * a sign-in service: it only answers the refresh-token grant OAuth2 sends (POST /oauth/v2/token),
 * granting an access token to the client of the settings stratus.client_id, stratus.client_secret
 * and stratus.refresh_token and refusing any other. Served over HTTPS on accounts.internal.domain.
 */
package stubs.accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.HttpsStandIn;

public final class TokenService {

    private static final int EXPIRES_IN = 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenService() {
    }

    public static HttpsServer start() throws IOException {
        return HttpsStandIn.serve("accounts.internal.domain", TokenService::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        if ("POST".equals(exchange.getRequestMethod()) && "/oauth/v2/token".equals(exchange.getRequestURI().getPath())
                && "refresh_token".equals(form.get("grant_type"))
                && setting("stratus.client_id").equals(form.get("client_id"))
                && setting("stratus.client_secret").equals(form.get("client_secret"))
                && setting("stratus.refresh_token").equals(form.get("refresh_token"))) {
            HttpsStandIn.respond(exchange, 200, "{\"access_token\":\"" + grant(System.currentTimeMillis() + EXPIRES_IN * 1000L) + "\",\"expires_in\":" + EXPIRES_IN + "}");
        } else {
            HttpsStandIn.respond(exchange, 400, "{\"error\":\"invalid_client\"}");
        }
    }

    /**
     * A token is "nonce.expiry.signature", signed with the client secret, so any stand-in of the same
     * settings accepts it, also one in another JVM that shares the token through Redis.
     */
    private static String grant(long expiry) {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce) + "." + expiry;
        return payload + "." + sign(payload);
    }

    /**
     * True for an Authorization header value "Bearer <token>" holding a token this service granted
     * that has not expired.
     */
    public static boolean isGranted(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        return parts.length == 3 && parts[1].matches("\\d{1,18}") && Long.parseLong(parts[1]) > System.currentTimeMillis()
                && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((setting("stratus.client_id") + ":" + setting("stratus.client_secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String setting(String key) {
        return String.valueOf(Configuration.getString(key));
    }
}
