package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.location.LocationServices;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.service.api.oauth.AuthenticationMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

/**
 * The SDK's public calls (WelbeZoManager), the phone's location fix and its network. What the
 * SDK then starts (SyviBex, the scanner) is run by the Device as the host.
 */
class SdkCommands {

    static void register(Map<String, Console.Command> commands) {
        // sdk auth [pin] | foreground on|off | coupons|api|tags|tracking|geofencing on|off
        //     | scan start|stop | period <ms> | tap|open|delete <coupon id> | stored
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
                default:
                    System.out.println("sdk auth [pin] | foreground on|off | coupons|api|tags|tracking|geofencing on|off"
                            + " | scan start|stop | period <ms> | tap|open|delete <coupon id> | stored");
                    return;
            }
            System.out.println("sdk " + String.join(" ", args));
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
        // network on|off: the phone's connection, announced as CONNECTIVITY_ACTION.
        commands.put("network", (device, args) -> {
            Application app = RuntimeEnvironment.getApplication();
            boolean on = args.length == 0 || !args[0].equals("off");
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            System.out.println("network " + (on ? "on" : "off"));
        });
    }
}
