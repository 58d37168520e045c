/*
 * Stand-in for the configuration library the project imports, which no package registry serves.
 * Written from its callers in this project only: settings are the JVM's system properties
 * (-Dkey=value, or System.setProperty followed by setString to tell the listeners).
 */
package com.zoho.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class Configuration {

    private static final Map<Pattern, ConfigurationListener> LISTENERS = new ConcurrentHashMap<>();

    private Configuration() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Sets a setting and tells each listener whose pattern matches its key.
     */
    public static void setString(String key, String value) {
        System.setProperty(key, value);
        LISTENERS.forEach((pattern, listener) -> {
            if (pattern.matcher(key).matches()) {
                listener.valueChanged(key, value);
            }
        });
    }

    /**
     * The pattern is a key in which "*" stands for any text, e.g. "redis.cluster.*".
     */
    public static void registerKeyPattern(String keyPattern, ConfigurationListener listener) {
        LISTENERS.put(Pattern.compile(Pattern.quote(keyPattern).replace("*", "\\E.*\\Q")), listener);
    }
}
