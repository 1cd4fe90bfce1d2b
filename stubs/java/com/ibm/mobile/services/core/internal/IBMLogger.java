/*
 * Stand-in for the IBM Bluemix core SDK class IBMLogger (no registry serves it): writes to
 * android.util.Log. Debug lines are written for every tag until initializeLogger names the
 * categories (tags) to keep.
 */
package com.ibm.mobile.services.core.internal;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class IBMLogger {

    private static Set<String> categories = new HashSet<String>();

    private IBMLogger() {
    }

    public static void initializeLogger(Set<String> logCategories) {
        categories = new HashSet<String>(logCategories);
    }

    private static boolean debug(String tag) {
        return categories.isEmpty() || categories.contains(tag);
    }

    public static void d(String tag, String message) {
        if (debug(tag)) Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        if (debug(tag)) Log.d(tag, message, t);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
