package device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationServices;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.model.Tag;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.oauth.AuthenticationMode;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's public calls (WelbeZoManager), the phone's location fix. What the
 * SDK then starts (SyviBex, the scanner) is run by the Device as the host.
 */
class SdkCommands {

    static void register(Map<String, Console.Command> commands) {
        // sdk auth [pin] | foreground on|off | coupons|api|tags|tracking|geofencing on|off
        //     | scan start|stop | period <ms> | tap|open|delete <coupon id> | stored | beacons | listen
        commands.put("sdk", (device, args) -> {
            Application app = RuntimeEnvironment.getApplication();
            WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(app);
            String what = args.length > 0 ? args[0] : "";
            boolean on = args.length < 2 || !args[1].equals("off");
            switch (what) {
                case "auth":
                    if (args.length > 1) {
                        manager.setAuthenticationMode(AuthenticationMode.PIN_BASED, args[1]);
                    } else {
                        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
                    }
                    break;
                case "foreground":
                    manager.setForegroundMode(on);
                    break;
                case "coupons":
                    manager.setCouponEnabled(on);
                    break;
                case "api":
                    manager.setAPIContentEnabled(on);
                    break;
                case "tags":
                    manager.setTagEnabled(on);
                    break;
                case "tracking":
                    manager.setLocationTrackingEnabled(on);
                    break;
                case "geofencing":
                    manager.enableGeofencing(on);
                    break;
                case "scan":
                    if (args.length > 1 && args[1].equals("stop")) {
                        manager.stopScan();
                    } else {
                        manager.startScan();
                    }
                    break;
                case "period":
                    manager.setBackgroundBetweenScanPeriod(Long.parseLong(args[1]));
                    break;
                case "tap":
                    manager.markAsTapped(Long.parseLong(args[1]));
                    break;
                case "open":
                    manager.markAsOpened(Long.parseLong(args[1]));
                    break;
                case "delete":
                    manager.deleteCoupon(Long.parseLong(args[1]));
                    break;
                case "stored":
                    System.out.println(app.getSharedPreferences("com.welbezo.service.ContentManager", 0)
                            .getString("CouponsHashMap", "{}"));
                    return;
                case "beacons":
                    // The regions ranged and the beacons the SDK's service has seen.
                    List<String> seen = new ArrayList<>();
                    for (IBeacon beacon : device.service(SyviBex.class).getBeaconMap().keySet())
                        seen.add(beacon.getProximityUuid() + " " + beacon.getMajor() + "/" + beacon.getMinor()
                                + " proximity " + beacon.getProximity());
                    List<String> regions = new ArrayList<>();
                    for (Region region : IBeaconApplication.getIBeaconManager(app).getRangedRegions())
                        regions.add(region.getUniqueId());
                    System.out.println("ranged regions " + regions + "; beacons seen " + seen);
                    return;
                case "listen":
                    // Prints the SDK's broadcasts to the app (<package>.content) as they come.
                    app.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Bundle extras = intent.getExtras();
                            List<String> items = new ArrayList<>();
                            for (String key : extras.keySet())
                                if (!key.equals(WelbeZoApplication.PAYLOAD_TYPE)) items.add(key + "=" + text(extras.get(key)));
                            System.out.println("content: " + extras.get(WelbeZoApplication.PAYLOAD_TYPE) + " " + items);
                        }
                    }, new IntentFilter(app.getPackageName() + ".content"));
                    break;
                default:
                    System.out.println("sdk auth [pin] | foreground on|off | coupons|api|tags|tracking|geofencing on|off"
                            + " | scan start|stop | period <ms> | tap|open|delete <coupon id> | stored | beacons | listen");
                    return;
            }
            System.out.println("sdk " + String.join(" ", args));
        });
        // server <kind>: what the stub server recorded of that kind (sdk, oauth, metrics, realtime,
        // location-update, geofence-enter, device-token, sysinfo, logs, ...).
        commands.put("server", (device, args) -> {
            for (String item : device.server.recorded(args[0])) System.out.println(args[0] + ": " + item);
        });
        // location <lat> <lng> [accuracy m]: a fix of the phone's location service.
        commands.put("location", (device, args) -> {
            Location fix = new Location("fused");
            fix.setLatitude(Double.parseDouble(args[0]));
            fix.setLongitude(Double.parseDouble(args[1]));
            fix.setAccuracy(args.length > 2 ? Float.parseFloat(args[2]) : 10f);
            fix.setTime(System.currentTimeMillis());
            LocationServices.deliverLocation(fix);
            System.out.println("location " + fix.getLatitude() + " " + fix.getLongitude());
        });
    }

    /** Coupons and tags by their id and name; anything else as it prints itself. */
    private static String text(Object value) {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(text(item));
            return items.toString();
        }
        if (value instanceof Coupon) return "coupon " + ((Coupon) value).couponId + " " + ((Coupon) value).name;
        if (value instanceof Tag) return "tag " + ((Tag) value).id + " " + ((Tag) value).name;
        return String.valueOf(value);
    }
}
