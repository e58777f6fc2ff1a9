/*
 * A licence check reports through these; the checker shown never calls applicationError.
 */
package com.android.vending.licensing;

/**
 * Stand-in for the callback interface of the old Android Market licensing library (LVL r1,
 * com.android.vending.licensing), which is not served by any repository. The result of a
 * licence check is reported through one of these calls.
 */
public interface LicenseCheckerCallback {

    /** The application is licensed to run. */
    public void allow();

    /** The licence server refused the application. */
    public void dontAllow();

    /** The check could not be made; the code says why. */
    public void applicationError(ApplicationErrorCode errorCode);

    /** Reasons of {@link #applicationError(ApplicationErrorCode)}. */
    public enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }
}
