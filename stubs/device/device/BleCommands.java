package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The phone's Bluetooth radio for the scanner (com.syvibex): Robolectric's adapter records the
 * startLeScan callbacks, and these commands switch it and deliver advertisements to them. The
 * scanner reads what it heard at the end of its scan cycle (1.1 s of wall time): scan after ble.
 * The tests' phone (com.welbezo.Phone) uses the same radio.
 */
public class BleCommands {

    static void register(Map<String, Console.Command> commands) {
        // bluetooth on|off: the phone's BLE radio and its feature.
        commands.put("bluetooth", (device, args) -> {
            boolean on = args.length == 0 || !args[0].equals("off");
            bluetooth(on);
            System.out.println("bluetooth " + (on ? "on" : "off"));
        });
        // ble <uuid> <major> <minor> <rssi> [measured power at 1 m, default -59]: an iBeacon advertisement.
        commands.put("ble", (device, args) -> {
            int major = Integer.parseInt(args[1]);
            int minor = Integer.parseInt(args[2]);
            int rssi = Integer.parseInt(args[3]);
            int heard = advertise(args[0], major, minor, rssi, args.length > 4 ? Integer.parseInt(args[4]) : -59);
            System.out.println("ble " + UUID.fromString(args[0]) + " " + major + "/" + minor + " rssi " + rssi
                    + " from " + address(major, minor) + " heard by " + heard + " scan(s)");
        });
        // scan: the scanner's cycle under way ends and hands what it heard on.
        commands.put("scan", (device, args) -> {
            endScanCycle();
            System.out.println("scan cycle ended");
        });
    }

    /**
     * Lets the scanner's cycle under way end: it is timed by the wall clock (1.1 s at most) and
     * checked on the phone's (at most 1 s apart).
     */
    public static void endScanCycle() throws InterruptedException {
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Switches the phone's BLE radio and its feature. */
    public static void bluetooth(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, on);
        shadowOf(adapter()).setEnabled(on);
    }

    public static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The Bluetooth address the beacon major/minor advertises from. */
    public static String address(int major, int minor) {
        return String.format("C0:FF:EE:%02X:%02X:%02X", (major >> 8) & 0xFF, major & 0xFF, minor & 0xFF);
    }

    /**
     * An iBeacon advertisement (power: measured at 1 m) reaches the running scans; returns how many
     * heard it.
     */
    public static int advertise(String uuid, int major, int minor, int rssi, int power) {
        BluetoothAdapter adapter = adapter();
        UUID id = UUID.fromString(uuid);
        // Flags, then manufacturer data: Apple 0x004C, iBeacon 0x02 0x15, UUID, major, minor, power.
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) power);
        int heard = 0;
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(address(major, minor)), rssi, record.array());
            heard++;
        }
        return heard;
    }
}
