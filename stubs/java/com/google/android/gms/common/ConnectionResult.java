/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
 * here): the result codes the callers compare with, and the failure a client is told of.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The stand-in offers no way to resolve an error. */
    public boolean hasResolution() {
        return false;
    }
}
