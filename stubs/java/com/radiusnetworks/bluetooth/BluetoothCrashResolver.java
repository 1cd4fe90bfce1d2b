/*
 * Stand-in for com.radiusnetworks.bluetooth.BluetoothCrashResolver, an outside library no registry
 * here serves. The real one watches scans for Bluetooth stack crashes and recovers from them; this
 * one keeps the called members and only counts the devices it is told of.
 */
package com.radiusnetworks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothCrashResolver {

    private boolean started;
    private int devicesSeen;

    public BluetoothCrashResolver(Context context) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
        if (started) {
            devicesSeen++;
        }
    }
}
