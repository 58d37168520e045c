package com.norvatia.ml.wrapper.storage;

import java.io.IOException;

import stubs.accounts.TokenService;
import stubs.stratus.ObjectStore;

/**
 * Starts the token service and object store stand-ins once per test JVM, on the addresses of the
 * settings the pom gives (free ports, written back into the settings). Call it before anything
 * loads StratusClient, whose initializer fetches the first token.
 */
public class StandIns {

    private static boolean started = false;

    public static synchronized void start() throws IOException {
        if (!started) {
            TokenService.start();
            ObjectStore.start();
            started = true;
        }
    }
}
