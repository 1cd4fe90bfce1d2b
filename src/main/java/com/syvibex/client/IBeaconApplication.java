package com.syvibex.client;

import android.content.Context;

import com.syvibex.client.impl.IBeaconManagerImpl;

/** Entry point for apps: the process's IBeaconManager. */
public class IBeaconApplication {

    public static IBeaconManager getIBeaconManager(Context context) {
        return IBeaconManagerImpl.getInstance(context);
    }
}
