package device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import eu.cysanex.beacons.activities.LocationActivity;

import static org.robolectric.Shadows.shadowOf;

/** The location map screen: open it, give the phone a GPS fix, tap the map at a place. */
class MapCommands {

    static void register(Map<String, Console.Command> commands) {
        // the user allows location (nothing in the app asks), then the screen opens over the top one
        commands.put("map_open", (d, a) -> {
            shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            d.activity().startActivity(new Intent(d.activity(), LocationActivity.class));
            d.idle();
            // the screen polls for its map every few hundred ms: let a second pass as on a phone
            d.waitMs(1000);
        });
        commands.put("map_fix", (d, a) -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(a[0]));
            fix.setLongitude(Double.parseDouble(a[1]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            d.idle();
            camera(d);
        });
        commands.put("map_tap", (d, a) -> {
            SupportMapFragment fragment = map(d);
            Point p = fragment.getMap().getProjection().toScreenLocation(new LatLng(Double.parseDouble(a[0]), Double.parseDouble(a[1])));
            View surface = fragment.getView();
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
            d.idle();
            camera(d);
        });
    }

    private static SupportMapFragment map(Device d) {
        int id = d.app.getResources().getIdentifier("map", "id", d.app.getPackageName());
        SupportMapFragment fragment = d.activity() instanceof FragmentActivity
                ? (SupportMapFragment) ((FragmentActivity) d.activity()).getSupportFragmentManager().findFragmentById(id) : null;
        if (fragment == null || fragment.getMap() == null) throw new IllegalStateException("no map shown (map_open)");
        return fragment;
    }

    private static void camera(Device d) {
        GoogleMap map = map(d).getMap();
        CameraPosition camera = map.getCameraPosition();
        System.out.println("map camera " + camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom);
    }
}
