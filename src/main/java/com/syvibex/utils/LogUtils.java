package com.syvibex.utils;

import android.util.Log;

/** The scanner's and the SDK's debug log. */
public class LogUtils {

    private static final String TAG = "syvibex";

    public static void LOG(String message) {
        Log.d(TAG, message);
    }
}
