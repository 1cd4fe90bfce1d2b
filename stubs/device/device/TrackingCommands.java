package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The phone around the SDK's tracking jobs: geofence transitions through the Play services
 * location stand-in (fixes: SdkCommands' location), the network going off and on (the servers
 * can't be reached while it is off; this replaces SdkCommands' network, which only announced it),
 * and the answers a beacon gives over GATT (Robolectric's Bluetooth shadows).
 */
public class TrackingCommands {

    /** The server urls while the network is off. */
    private static final Map<String, String> saved = new LinkedHashMap<String, String>();

    static void register(Map<String, Console.Command> commands) {
        // geofence enter|exit <id>...: the location service reports a transition of registered geofences.
        commands.put("geofence", (device, args) -> {
            int transition = args[0].equals("exit") ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_ENTER;
            LocationServices.deliverTransition(transition, Arrays.asList(args).subList(1, args.length));
            System.out.println("geofence " + args[0] + " " + Arrays.asList(args).subList(1, args.length)
                    + " of " + LocationServices.registeredGeofenceIds());
        });
        // network off|on: the phone loses or gets back its connection.
        commands.put("network", (device, args) -> {
            network(args.length == 0 || !args[0].equals("off"));
            System.out.println("network " + (saved.isEmpty() ? "on" : "off"));
        });
        // gatt <address> [name=..] [sysid=hex] [fw=..] [hw=..] [sw=..] [battery=%] [power=dBm]:
        // the beacon at that address answers GATT connections with these characteristics and an
        // immediate alert level to write (the buzz).
        commands.put("gatt", (device, args) -> {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (int i = 1; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                values.put(kv[0], kv[1]);
            }
            gatt(args[0], values);
            System.out.println("gatt " + args[0] + " answers " + values);
        });
    }

    /**
     * Off: the servers' urls point at a closed port and the connectivity change is broadcast; on:
     * they point back at the servers.
     */
    public static void network(boolean on) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            for (Map.Entry<String, String> entry : saved.entrySet()) {
                System.setProperty(entry.getKey(), entry.getValue());
            }
            saved.clear();
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else if (saved.isEmpty()) {
            String closed;
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = "http://127.0.0.1:" + socket.getLocalPort();
            }
            for (String key : new String[]{"welbezo.api.url", "welbezo.oauth.url", "beacons.api.url"}) {
                if (System.getProperty(key) != null) {
                    saved.put(key, System.getProperty(key));
                    System.setProperty(key, closed);
                }
            }
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // the app's REST adapter keeps the url it was built with: dropped, the next call takes the current one
        Device.clear("eu.cysanex.beacons.retrofit.RestClient#restAdapter", "eu.cysanex.beacons.retrofit.RestClient#apiService");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The beacon at this address answers each GATT connection: its services are discovered,
     * reads get the values given (name, sysid as hex, fw, hw, sw, battery, power) and the
     * immediate alert level takes writes (ShadowBluetoothGatt.getLatestWrittenBytes).
     */
    public static void gatt(String address, Map<String, String> values) {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService alert = service(0x1802);
            alert.addCharacteristic(new BluetoothGattCharacteristic(uuid16(0x2A06),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(alert);
            BluetoothGattService access = service(0x1800);
            BluetoothGattService info = service(0x180A);
            BluetoothGattService battery = service(0x180F);
            BluetoothGattService power = service(0x1804);
            read(access, 0x2A00, values.get("name") == null ? null : values.get("name").getBytes());
            read(info, 0x2A23, values.get("sysid") == null ? null : hex(values.get("sysid")));
            read(info, 0x2A26, values.get("fw") == null ? null : values.get("fw").getBytes());
            read(info, 0x2A27, values.get("hw") == null ? null : values.get("hw").getBytes());
            read(info, 0x2A28, values.get("sw") == null ? null : values.get("sw").getBytes());
            read(battery, 0x2A19, values.get("battery") == null ? null : new byte[]{(byte) Integer.parseInt(values.get("battery"))});
            read(power, 0x2A07, values.get("power") == null ? null : new byte[]{(byte) Integer.parseInt(values.get("power"))});
            for (BluetoothGattService service : new BluetoothGattService[]{access, info, battery, power}) {
                if (!service.getCharacteristics().isEmpty()) {
                    shadowOf(gatt).addDiscoverableService(service);
                }
            }
            shadowOf(gatt).notifyConnection(address);
        });
    }

    private static BluetoothGattService service(int uuid) {
        return new BluetoothGattService(uuid16(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void read(BluetoothGattService service, int uuid, byte[] value) {
        if (value != null) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(value);
            service.addCharacteristic(characteristic);
        }
    }

    private static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
