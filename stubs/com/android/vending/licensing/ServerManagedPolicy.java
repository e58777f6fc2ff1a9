/*
 * RETRY never allows access here; the library allows it within a grace period that the server
 * gives.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for ServerManagedPolicy of the old Android Market licensing library (LVL r1): it
 * keeps the last answer of the licence server and allows access only when that answer was
 * {@link Policy#LICENSED}. The library stores that answer obfuscated in preferences; the
 * stand-in keeps it in memory, so only an answer of its licence server counts.
 */
public class ServerManagedPolicy implements Policy {

    private final AESObfuscator obfuscator;
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    public synchronized void processServerResponse(int response) {
        lastResponse = response;
    }

    public synchronized boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
