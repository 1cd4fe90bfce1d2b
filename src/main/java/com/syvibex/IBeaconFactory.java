package com.syvibex;

import android.bluetooth.BluetoothDevice;

/**
 * Reads an iBeacon from a BLE advertisement: a manufacturer specific AD structure (type 0xFF) of
 * company 0x004C whose data starts 0x02 0x15, then a 16 byte UUID, big-endian major and minor and
 * the signed measured power at 1 m.
 */
public class IBeaconFactory {

    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) {
                return null;
            }
            int d = pos + 1;
            if (length >= 26 && (scanRecord[d] & 0xFF) == 0xFF
                    && (scanRecord[d + 1] & 0xFF) == 0x4C && scanRecord[d + 2] == 0x00
                    && scanRecord[d + 3] == 0x02 && scanRecord[d + 4] == 0x15) {
                return new IBeacon(uuid(scanRecord, d + 5),
                        ((scanRecord[d + 21] & 0xFF) << 8) | (scanRecord[d + 22] & 0xFF),
                        ((scanRecord[d + 23] & 0xFF) << 8) | (scanRecord[d + 24] & 0xFF),
                        scanRecord[d + 25], rssi, device == null ? null : device.getAddress());
            }
            pos += length + 1;
        }
        return null;
    }

    private static String uuid(byte[] bytes, int from) {
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02x", bytes[from + i] & 0xFF));
        }
        return sb.toString();
    }
}
