package com.android.vending.licensing;

/**
 * Stand-in for the policy interface of the old Android Market licensing library (LVL r1): it
 * keeps the last answer of the licence server and decides from it whether the application may
 * run.
 */
public interface Policy {

    /** Answer of the licence server: the application is licensed. */
    public static final int LICENSED = 0x0100;

    /** Answer of the licence server: the application is not licensed. */
    public static final int NOT_LICENSED = 0x0231;

    /** Answer of the licence server: ask again later. */
    public static final int RETRY = 0x0123;

    /** Records an answer of the licence server. */
    public void processServerResponse(int response);

    /** Whether the last recorded answer lets the application run. */
    public boolean allowAccess();
}
