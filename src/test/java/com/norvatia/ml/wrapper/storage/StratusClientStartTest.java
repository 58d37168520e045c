/*
 * Tests the two ways StratusClient gets its access token. Without a Redis cluster setting, a child
 * JVM is given only the listed properties, and its main loads StratusClient and makes one call.
 * With Redis, OAuthRefreshTask stores one token under a shared key, and later OAuth2 instances
 * take it. StandIns.start must come first because loading StratusClient fetches a token.
 */
package com.norvatia.ml.wrapper.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.oauth.OAuth2;
import com.norvatia.ml.wrapper.oauth.OAuthRefreshTask;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.stratus.StratusClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

/**
 * The two ways StratusClient gets its token: its own timer when no Redis cluster is configured,
 * and OAuthRefreshTask sharing one token through Redis when one is.
 */
class StratusClientStartTest {

    @BeforeAll
    static void start() throws Exception {
        // This must run before StratusClient is loaded, since its static initializer fetches the
        // first token.
        StandIns.start();
    }

    /** In a JVM without redis.cluster.hostandport, loads StratusClient and makes one call with its token. */
    public static void main(String[] args) throws MLException {
        // The parent test searches the child's output for this prefix.
        System.out.println("bucket exists: " + StratusClient.isBucketExists(StratusClient.NONVERSIONED_BUCKET_NAME + "user2"));
    }

    @Test
    void startsOnItsOwnTimerWithoutRedisCluster() throws Exception {
        // The child uses this JVM's java binary and class path.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        // Only these properties are passed on. redis.cluster.hostandport is not among them, so the
        // child runs without a Redis cluster setting.
        for (String key : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", StratusClient.CLIENT_ID,
                StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, StratusClient.ACCOUNTS_DOMAIN, StratusClient.STRATUS_DOMAIN)) {
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add(StratusClientStartTest.class.getName());
        File output = File.createTempFile("stratus-start", ".txt");
        // Stderr is merged into the file so that any stack trace from the child shows in the
        // assertion messages.
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        // The wait is capped at 60 seconds, and the child is destroyed either way so that a hung
        // initializer does not outlive the test.
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        child.destroy();
        String printed = Files.readString(output.toPath());
        System.out.println("Child JVM: " + printed);
        assertTrue(ended, "StratusClient's initializer did not return");
        assertEquals(0, child.exitValue(), printed);
        assertTrue(printed.contains("bucket exists: "), printed);
    }

    @Test
    void refreshTaskSharesOneTokenThroughRedis() throws Exception {
        JedisCluster redis = Redis.getCluster();
        String tokenName = "storage-test.access_token";
        // Deleting the key makes the first task request a fresh token instead of reusing an old
        // one.
        redis.del(tokenName);
        OAuth2 first = new OAuth2(StratusClient.CLIENT_ID, StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, StratusClient.ACCOUNTS_DOMAIN);
        new OAuthRefreshTask(first, "storage-test.lock", tokenName).run();
        String shared = redis.get(tokenName);
        assertNotNull(shared);
        // Redis keeps the bare token, while OAuth2 returns it with the "Bearer " prefix.
        assertEquals("Bearer " + shared, first.getAccessToken());

        // A second process takes the shared token instead of asking for its own.
        OAuth2 second = new OAuth2(StratusClient.CLIENT_ID, StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, StratusClient.ACCOUNTS_DOMAIN);
        // The same lock and token names make this task read the token already shared in Redis.
        new OAuthRefreshTask(second, "storage-test.lock", tokenName).run();
        assertEquals(first.getAccessToken(), second.getAccessToken());
        // An explicit refresh gets a new token that differs from the shared one.
        assertNotEquals(shared, second.refreshAccessToken());
        // The shared key is removed so later runs start clean.
        redis.del(tokenName);
    }
}
