/*
 * Opens short-lived GATT connections to a beacon, using the Bluetooth address from its scan. Each
 * operation connects and lets DiscoveringCallback start service discovery, then continues from
 * onServicesDiscovered. A buzz writes one Alert Level value and disconnects after the write
 * callback. An info read queues the characteristics that exist and reads them one per callback
 * before posting the result. Disconnecting ends each operation, because the shared callback closes
 * the BluetoothGatt once disconnected.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvibex.IBeacon;
import com.welbezo.model.server.SysInfoResponse;
import com.welbezo.service.IBeaconInfo;
import com.welbezo.service.api.WelbeZoWebService;

import java.util.LinkedList;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Talks to a beacon over GATT: makes it buzz (an Immediate Alert write) and reads its
 * information (Device Information, Battery and Tx Power services), which is then posted to the
 * server's beacons/{sysid}/info.
 */
public class BleManager {

    /**
     * Standard 16-bit Bluetooth SIG UUIDs, expanded through uuid16.
     */
    private static final UUID IMMEDIATE_ALERT_SERVICE = uuid16(0x1802);
    private static final UUID ALERT_LEVEL = uuid16(0x2A06);
    private static final UUID GENERIC_ACCESS_SERVICE = uuid16(0x1800);
    private static final UUID DEVICE_NAME = uuid16(0x2A00);
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid16(0x180A);
    private static final UUID SYSTEM_ID = uuid16(0x2A23);
    private static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    private static final UUID HARDWARE_REVISION = uuid16(0x2A27);
    private static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    private static final UUID BATTERY_SERVICE = uuid16(0x180F);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    private static final UUID TX_POWER_SERVICE = uuid16(0x1804);
    private static final UUID TX_POWER_LEVEL = uuid16(0x2A07);

    /** Alert level written when no pattern is given: high alert. */
    private static final byte[] DEFAULT_BUZZ = {2};

    private static BleManager sInstance;
    private Context mContext;
    private WelbeZoWebService mWebService;
    private Logger mLog = Logger.getLogger("BleManager");

    private BleManager(Context context, WelbeZoWebService webService) {
        // The application context is kept, because this instance is static and outlives any
        // caller's activity.
        mContext = context.getApplicationContext();
        mWebService = webService;
    }

    public static BleManager getInstance(Context context, WelbeZoWebService webService) {
        // Only the first call's context and web service are used; arguments to later calls are
        // ignored.
        if (sInstance == null) {
            sInstance = new BleManager(context, webService);
        }
        return sInstance;
    }

    private static UUID uuid16(int shortUuid) {
        // Places the short id inside the Bluetooth base UUID: 0x1802 becomes
        // 00001802-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private BluetoothDevice device(IBeacon beacon) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Logs and returns null when the adapter is missing or off, or when the beacon was built
        // without an address. Callers then do nothing.
        if (adapter == null || !adapter.isEnabled() || beacon.getBluetoothAddress() == null) {
            mLog.error("Bluetooth not available for beacon " + beacon.getMajor() + "/" + beacon.getMinor());
            return null;
        }
        return adapter.getRemoteDevice(beacon.getBluetoothAddress());
    }

    public void makeBeaconBuzz(IBeacon beacon) {
        makeBeaconBuzz(beacon, DEFAULT_BUZZ);
    }

    public void makeBeaconBuzz(IBeacon beacon, final byte[] pattern) {
        BluetoothDevice device = device(beacon);
        if (device == null) {
            return;
        }
        // autoConnect is false, so a direct connection is attempted now instead of waiting for the
        // device to appear.
        device.connectGatt(mContext, false, new DiscoveringCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(IMMEDIATE_ALERT_SERVICE);
                BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(ALERT_LEVEL);
                if (level == null) {
                    mLog.error("Beacon has no immediate alert");
                    gatt.disconnect();
                    return;
                }
                // A null pattern falls back to high alert.
                level.setValue(pattern == null ? DEFAULT_BUZZ : pattern);
                level.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(level);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                mLog.info("Buzz written, status " + status);
                // This disconnect ends the buzz, and DiscoveringCallback then closes the GATT
                // client.
                gatt.disconnect();
            }
        });
    }

    /**
     * Reads the beacon's information characteristics one after another into beaconInfo, then
     * posts it and clears the beacon's getInfo flag.
     */
    public void readCharacteristicsForDevice(final IBeacon beacon, final IBeaconInfo beaconInfo) {
        BluetoothDevice device = device(beacon);
        if (device == null) {
            return;
        }
        // Cleared once a device is found and before connecting. It therefore stays cleared even
        // when the connection or the post fails.
        beaconInfo.disableGetInfo();
        device.connectGatt(mContext, false, new DiscoveringCallback() {
            // Android's GATT client handles one request at a time. Reads are therefore queued
            // here, and each read's callback starts the next one.
            private final LinkedList<BluetoothGattCharacteristic> toRead = new LinkedList<BluetoothGattCharacteristic>();

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // add skips characteristics the beacon lacks, so the queue holds only those
                // present, in this order.
                add(gatt, GENERIC_ACCESS_SERVICE, DEVICE_NAME);
                add(gatt, DEVICE_INFORMATION_SERVICE, SYSTEM_ID);
                add(gatt, DEVICE_INFORMATION_SERVICE, FIRMWARE_REVISION);
                add(gatt, DEVICE_INFORMATION_SERVICE, HARDWARE_REVISION);
                add(gatt, DEVICE_INFORMATION_SERVICE, SOFTWARE_REVISION);
                add(gatt, BATTERY_SERVICE, BATTERY_LEVEL);
                add(gatt, TX_POWER_SERVICE, TX_POWER_LEVEL);
                next(gatt);
            }

            private void add(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
                BluetoothGattService service = gatt.getService(serviceUuid);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    toRead.add(characteristic);
                }
            }

            private void next(BluetoothGatt gatt) {
                // When the queue is empty, including when none of the characteristics existed, the
                // link is dropped and postInfo decides whether anything is sent.
                if (toRead.isEmpty()) {
                    gatt.disconnect();
                    postInfo(beacon, beaconInfo);
                } else {
                    // poll removes the head, so each characteristic is read once.
                    gatt.readCharacteristic(toRead.poll());
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // A failed or empty read is skipped, but next still runs so the chain does not
                // stall.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
                    store(characteristic, beaconInfo);
                }
                next(gatt);
            }
        });
    }

    private void store(BluetoothGattCharacteristic characteristic, IBeaconInfo beaconInfo) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (uuid.equals(DEVICE_NAME)) {
            // Text characteristics are decoded with the platform default charset.
            beaconInfo.setName(new String(value));
        } else if (uuid.equals(SYSTEM_ID)) {
            StringBuilder sysid = new StringBuilder();
            for (byte b : value) {
                // Each byte becomes two lowercase hex digits: bytes 0x0A and 0xFF give 0aff.
                sysid.append(String.format("%02x", b & 0xff));
            }
            beaconInfo.setSysid(sysid.toString());
        } else if (uuid.equals(FIRMWARE_REVISION)) {
            beaconInfo.setFwver(new String(value));
        } else if (uuid.equals(HARDWARE_REVISION)) {
            beaconInfo.setHwver(new String(value));
        } else if (uuid.equals(SOFTWARE_REVISION)) {
            try {
                // Non-digits are stripped first, so 1.2.3 becomes 123. A value with no digits
                // leaves an empty string, which throws and is logged.
                beaconInfo.setRevision(Integer.parseInt(new String(value).replaceAll("[^0-9]", "")));
            } catch (NumberFormatException e) {
                mLog.error("Revision not a number: " + new String(value));
            }
        } else if (uuid.equals(BATTERY_LEVEL)) {
            // Masked so the byte reads as unsigned: 0x64 is 100 and 0xFF is 255.
            beaconInfo.setBatteryLevel(value[0] & 0xff);
        } else if (uuid.equals(TX_POWER_LEVEL)) {
            // Tx Power Level is a signed dBm byte and is kept signed: 0xF4 is -12.
            beaconInfo.setPower(value[0]);
        }
    }

    private void postInfo(IBeacon beacon, IBeaconInfo beaconInfo) {
        // sysid is the key the post is made under, so nothing is sent without it.
        if (beaconInfo.getSysid() == null) {
            mLog.error("No system id read from beacon " + beacon.getMajor() + "/" + beacon.getMinor());
            return;
        }
        beaconInfo.setMajor(beacon.getMajor());
        beaconInfo.setMinor(beacon.getMinor());
        // Parses the dashed 36-character form that IBeaconFactory builds.
        beaconInfo.setUuid(UUID.fromString(beacon.getProximityUuid()));
        // Captured once, so the retry posts the same id and payload.
        final String sysId = beaconInfo.getSysid();
        final String sysInfo = beaconInfo.getSysInfo();
        final Response.Listener<SysInfoResponse> listener = new Response.Listener<SysInfoResponse>() {
            @Override
            public void onResponse(SysInfoResponse response) {
                mLog.info("Beacon info sent for " + sysId);
            }
        };
        // The first post passes false as its last argument, and the retry passes true.
        mWebService.postSysInfo(sysId, sysInfo, listener, new Response.ErrorListener() {
            // A per-post flag. This listener object is handed to the retry as well, so the retry's
            // error sees retried already set.
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is retried once; a 401 of the retry is logged as any other failure.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    mWebService.postSysInfo(sysId, sysInfo, listener, this, true);
                } else {
                    mLog.error("Beacon info not sent for " + sysId + ": " + error);
                }
            }
        }, false);
    }

    /** Discovers the services once connected and closes the connection once disconnected. */
    private abstract static class DiscoveringCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery results arrive in the subclass's onServicesDiscovered, where each
                // operation starts.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close releases the client, so every operation must end by disconnecting.
                gatt.close();
            }
        }
    }
}
