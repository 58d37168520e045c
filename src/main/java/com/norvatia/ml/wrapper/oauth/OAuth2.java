package com.norvatia.ml.wrapper.oauth;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an access token of the accounts service fresh. Built with the names of the settings that
 * hold the client id, the client secret, the refresh token and the accounts domain; each run gets
 * a new token with the refresh-token grant and wakes whoever waits on this object.
 */
public class OAuth2 extends java.util.TimerTask {

    private static final Logger LOGGER = Logger.getLogger(OAuth2.class.getName());

    private static final String TOKEN_PATH = "/oauth/v2/token";

    private static final String TOKEN_TYPE = "Bearer ";

    private final String clientIdKey;

    private final String clientSecretKey;

    private final String refreshTokenKey;

    private final String accountsDomainKey;

    private volatile String accessToken;

    public OAuth2(String clientIdKey, String clientSecretKey, String refreshTokenKey, String accountsDomainKey) {
        this.clientIdKey = clientIdKey;
        this.clientSecretKey = clientSecretKey;
        this.refreshTokenKey = refreshTokenKey;
        this.accountsDomainKey = accountsDomainKey;
    }

    @Override
    public void run() {
        try {
            setAccessToken(refreshAccessToken());
        } catch (IOException | JSONException e) {
            LOGGER.log(Level.SEVERE, "Cannot refresh the access token", e);
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Asks the accounts service for a new access token and returns it.
     */
    public String refreshAccessToken() throws IOException {
        HttpPost post = new HttpPost("https://" + Configuration.getString(accountsDomainKey) + TOKEN_PATH);
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("client_id", Configuration.getString(clientIdKey)));
        form.add(new BasicNameValuePair("client_secret", Configuration.getString(clientSecretKey)));
        form.add(new BasicNameValuePair("refresh_token", Configuration.getString(refreshTokenKey)));
        post.setEntity(new UrlEncodedFormEntity(form));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            JSONObject json = new JSONObject(body);
            if (status != 200 || !json.has("access_token")) {
                throw new IOException("Token refresh failed; status: " + status + ", response: " + body);
            }
            return json.getString("access_token");
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The value of the Authorization header.
     */
    public String getAccessToken() {
        return TOKEN_TYPE + accessToken;
    }
}
