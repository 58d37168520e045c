package com.norvatia.ml.wrapper.oauth;

import com.norvatia.ml.wrapper.redis.Redis;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.JedisCluster;

/**
 * Shares one access token among the processes of a Redis cluster. The token is kept in Redis
 * under tokenName until shortly before it expires; the process that finds none refreshes it under
 * the lock lockName, and the others take it from Redis. Each run also schedules the next one.
 */
public class OAuthRefreshTask extends java.util.TimerTask {

    private static final Logger LOGGER = Logger.getLogger(OAuthRefreshTask.class.getName());

    /**
     * Seconds a shared token is kept, below the hour a token lasts.
     */
    private static final int TOKEN_EXPIRY = 55 * 60;

    private static final long LOCK_TIMEOUT = 10000;

    private static final java.util.Timer TIMER = new java.util.Timer(true);

    private final OAuth2 oauth;

    private final String lockName;

    private final String tokenName;

    public OAuthRefreshTask(OAuth2 oauth, String lockName, String tokenName) {
        this.oauth = oauth;
        this.lockName = lockName;
        this.tokenName = tokenName;
    }

    @Override
    public void run() {
        JedisCluster redis = Redis.getCluster();
        try {
            String token = redis.get(tokenName);
            if (token == null) {
                JedisLock lock = new JedisLock(redis, lockName, LOCK_TIMEOUT);
                if (lock.acquire()) {
                    try {
                        token = redis.get(tokenName);
                        if (token == null) {
                            token = oauth.refreshAccessToken();
                            redis.setex(tokenName, TOKEN_EXPIRY, token);
                        }
                    } finally {
                        lock.release();
                    }
                } else {
                    token = redis.get(tokenName);
                }
            }
            if (token != null) {
                oauth.setAccessToken(token);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot refresh the access token", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long ttl = redis.ttl(tokenName);
        TIMER.schedule(new OAuthRefreshTask(oauth, lockName, tokenName), Math.max(ttl, 1) * 1000);
    }
}
