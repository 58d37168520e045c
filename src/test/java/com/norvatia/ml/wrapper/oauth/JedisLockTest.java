/*
 * Tests JedisLock on a Redis cluster key. While one holder has the lock, a second acquire waits
 * and then gives up. Release deletes the key, after which the lock can be taken again. The lock
 * can be built with its cluster, or get the cluster on each acquire and release call.
 */
package com.norvatia.ml.wrapper.oauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

class JedisLockTest {

    @Test
    void secondAcquireWaitsUntilRelease() throws InterruptedException {
        JedisCluster cluster = Redis.getCluster();
        String key = "core-jedislock-test";
        // The wait asserted below, at least 300 ms and under 2 s, follows the 300 passed here.
        JedisLock first = new JedisLock(cluster, key, 300, 5000);
        JedisLock second = new JedisLock(key, 300, 5000);

        assertTrue(first.acquire());
        long start = System.currentTimeMillis();
        assertFalse(second.acquire(cluster));
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 300 && waited < 2000, "waited " + waited + " ms");

        first.release();
        // Release deletes the key rather than leaving it to expire.
        assertFalse(cluster.exists(key));
        assertTrue(second.acquire(cluster));
        second.release(cluster);
        assertFalse(cluster.exists(key));
    }
}
