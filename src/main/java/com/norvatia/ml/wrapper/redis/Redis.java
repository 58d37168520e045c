package com.norvatia.ml.wrapper.redis;

import redis.clients.jedis.JedisCluster;

/**
 * The Redis cluster of the settings under "redis.cluster", created on first use.
 */
public class Redis {

    private static Jediscluster cluster;

    private Redis() {
    }

    public static synchronized JedisCluster getCluster() {
        if (cluster == null) {
            cluster = new Jediscluster("redis.cluster");
        }
        return cluster.getJedis();
    }
}
