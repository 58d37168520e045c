/*
 * Stand-in for the configuration library the project imports, which no package registry serves.
 * Written from its callers in this project only.
 */
package com.zoho.conf;

/**
 * Told of a changed setting whose key matches the pattern it was registered for.
 */
public interface ConfigurationListener {

    void valueChanged(String key, String value);
}
