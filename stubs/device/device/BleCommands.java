package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

/**
 * The phone's Bluetooth radio for the scanner (com.syvibex): Robolectric's adapter records the
 * startLeScan callbacks, and these commands switch it and deliver advertisements to them. The
 * scanner reads what it heard at the end of its scan cycle (1.1 s of wall time): wait after ble.
 */
class BleCommands {

    static void register(Map<String, Console.Command> commands) {
        // bluetooth on|off: the phone's BLE radio and its feature.
        commands.put("bluetooth", (device, args) -> {
            Context app = RuntimeEnvironment.getApplication();
            boolean on = args.length == 0 || !args[0].equals("off");
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, on);
            shadowOf(adapter(app)).setEnabled(on);
            System.out.println("bluetooth " + (on ? "on" : "off"));
        });
        // ble <uuid> <major> <minor> <rssi> [measured power at 1 m, default -59]: an iBeacon advertisement.
        commands.put("ble", (device, args) -> {
            BluetoothAdapter adapter = adapter(RuntimeEnvironment.getApplication());
            int major = Integer.parseInt(args[1]);
            int minor = Integer.parseInt(args[2]);
            int rssi = Integer.parseInt(args[3]);
            int power = args.length > 4 ? Integer.parseInt(args[4]) : -59;
            UUID uuid = UUID.fromString(args[0]);
            // Flags, then manufacturer data: Apple 0x004C, iBeacon 0x02 0x15, UUID, major, minor, power.
            ByteBuffer record = ByteBuffer.allocate(62);
            record.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
            record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            record.putShort((short) major).putShort((short) minor).put((byte) power);
            String address = String.format("C0:FF:EE:%02X:%02X:%02X", (major >> 8) & 0xFF, major & 0xFF, minor & 0xFF);
            int heard = 0;
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(adapter.getRemoteDevice(address), rssi, record.array());
                heard++;
            }
            System.out.println("ble " + uuid + " " + major + "/" + minor + " rssi " + rssi
                    + " heard by " + heard + " scan(s)");
        });
    }

    private static BluetoothAdapter adapter(Context app) {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
