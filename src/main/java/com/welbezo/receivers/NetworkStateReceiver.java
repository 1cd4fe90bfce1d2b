/*
 * Turns each connectivity broadcast into a connected or disconnected callback on a single
 * listener. One static receiver is shared, and whichever caller last asked for it owns the
 * callbacks.
 */
package com.welbezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbezo.interfaces.NetworkStateListener;

/**
 * Receives the connectivity changes (registered for ConnectivityManager.CONNECTIVITY_ACTION) and
 * tells the listener whether the network is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static NetworkStateReceiver sInstance;
    private NetworkStateListener mListener;

    private NetworkStateReceiver(NetworkStateListener listener) {
        mListener = listener;
    }

    public static NetworkStateReceiver getInstance(NetworkStateListener listener) {
        if (sInstance == null) {
            sInstance = new NetworkStateReceiver(listener);
        }
        // Runs on every call, including right after creation, so a second caller replaces the
        // first one's listener.
        sInstance.mListener = listener;
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both report as
        // disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            mListener.onNetworkConnected();
        } else {
            mListener.onNetworkDisconnected();
        }
    }
}
