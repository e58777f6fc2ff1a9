/*
 * Every check ends on the caller's thread, before checkAccess returns, in dontAllow; the library
 * answers asynchronously through the Market service.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for LicenseChecker of the old Android Market licensing library (LVL r1), whose
 * licence server (the Market application) is not here. The stand-in's licence server always
 * refuses the application: each check is answered {@link Policy#NOT_LICENSED}, which is given to
 * the policy, and the policy's decision is reported, here through
 * {@link LicenseCheckerCallback#dontAllow()}. The public key would verify the signature of a
 * server's answer; the refusal carries none, so the key is only held.
 */
public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    private final Context context;
    private final Policy policy;
    private final String publicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /**
     * Asks the licence server whether this application may run and reports the policy's
     * decision on its answer to the callback.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        int response = queryLicenseServer(context.getPackageName());
        policy.processServerResponse(response);
        if (policy.allowAccess()) {
            callback.allow();
        } else {
            callback.dontAllow();
        }
    }

    /** The licence server of the stand-in: it licenses no package. */
    private int queryLicenseServer(String packageName) {
        Log.i(TAG, "Licence server refuses " + packageName);
        return Policy.NOT_LICENSED;
    }

    /** Releases the connection to the licence server; the stand-in holds none. */
    public synchronized void onDestroy() {
    }
}
