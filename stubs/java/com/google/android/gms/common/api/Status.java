/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served here).
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only code 0 succeeds here, unlike the real Status, where negative codes also count as
     * success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
