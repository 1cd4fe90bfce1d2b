/* Stand-in for the IBM push SDK class IBMPushUtils (no registry serves it): its log lines. */
package com.ibm.mobile.services.push.internal;

import android.util.Log;

public final class IBMPushUtils {

    private static final String TAG = "IBMPush";

    private IBMPushUtils() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
