package com.welbezo.interfaces;

/**
 * Told when the device's network connection comes and goes.
 */
public interface NetworkStateListener {

    void onNetworkConnected();

    void onNetworkDisconnected();
}
