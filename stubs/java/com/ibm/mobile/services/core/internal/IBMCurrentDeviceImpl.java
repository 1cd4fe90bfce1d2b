/*
 * Stand-in for the IBM Bluemix core SDK class IBMCurrentDeviceImpl (no registry serves it): this
 * phone's identity. The hardware id is ANDROID_ID, or a UUID kept in the app's preferences.
 */
package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.ibm.mobile.services.core.IBMCurrentDevice;

import java.util.UUID;

public class IBMCurrentDeviceImpl implements IBMCurrentDevice {

    private final String hardwareId;
    private String uuid;
    private IBMLocationProvider locationProvider;

    public IBMCurrentDeviceImpl(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            SharedPreferences prefs = context.getSharedPreferences("IBMCurrentDevice", Context.MODE_PRIVATE);
            id = prefs.getString("hardwareId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("hardwareId", id).apply();
            }
        }
        hardwareId = id;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getName() {
        return Build.DEVICE;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public IBMLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public void setLocationProvider(IBMLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public String getLastLocationAsString() {
        return locationProvider == null ? null : locationProvider.getLastLocationAsString();
    }
}
