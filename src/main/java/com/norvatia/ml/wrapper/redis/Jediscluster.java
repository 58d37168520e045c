/*
 * Holds a JedisCluster built from configuration values under a given key prefix and rebuilds it
 * whenever one of those values changes. The prefix's .hostandport value lists the cluster nodes,
 * and the optional redis.cluster.password decides whether the connection authenticates. Callers
 * get the current client through getJedis, so after a rebuild they receive the new instance.
 */
package com.norvatia.ml.wrapper.redis;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

public class Jediscluster implements ConfigurationListener {

    private static final Logger LOGGER = Logger.getLogger(Jediscluster.class.getName());
    private JedisCluster cluster;

    private String clusterConfigKey;

    public Jediscluster(String clusterConfigKey) {
        this.clusterConfigKey = clusterConfigKey;
        init(clusterConfigKey);
        // Registers for changes to any key under the prefix; valueChanged then rebuilds the
        // cluster from the full configuration.
        Configuration.registerKeyPattern(clusterConfigKey + ".*", this);
    }

    private void init(String clusterConfigKey) {
        String clusterAddresses = Configuration.getString(clusterConfigKey + ".hostandport");
        Set<HostAndPort> hostandport = new HashSet<>();
        // Expects comma-separated host:port pairs, e.g. "a:7000,b:7001" gives two HostAndPort
        // entries; the HashSet drops duplicate pairs.
        String[] clusterhostport = clusterAddresses.split(",");
        for (int i=0; i<clusterhostport.length ; i++) {
            String[] hostport = clusterhostport[i].split(":");
            hostandport.add(new HostAndPort(hostport[0],Integer.parseInt(hostport[1])));
        }
        // The password key is global rather than prefixed, so every instance shares it.
        String password = Configuration.getString("redis.cluster.password", null);

        if( password == null ) {
            LOGGER.log(Level.INFO, "initializing jedis hosts: {0} without authentication", clusterAddresses);
            cluster = new JedisCluster(hostandport);
        } else {
            LOGGER.log(Level.INFO, "initializing jedis hosts: {0} with authentication", clusterAddresses);
            GenericObjectPoolConfig<Jedis> poolConfig = new GenericObjectPoolConfig<>();
            // 2000 ms connection and socket timeouts, up to 5 attempts, with a default pool
            // configuration.
            cluster = new JedisCluster(hostandport, 2000, 2000, 5, password, poolConfig);
        }
    }

    public JedisCluster getJedis() {
        return cluster;
    }

    @Override
    public void valueChanged(String key, String value) {
        // Replaces the cluster field with a new client; the earlier instance is not closed here.
        init(clusterConfigKey);
    }
}
