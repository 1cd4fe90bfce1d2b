/*
 * Robolectric tests of the map screen in LocationActivity. `open()` grants fine location, starts
 * the activity and returns its map fragment. `fix()` feeds a GPS fix through the shadow
 * LocationManager. `tap()` sends a touch at a coordinate's screen pixel, and `texts()` reads what
 * the map's view shows. The tests check three things: the first fix centres the map and later
 * fixes do not; a tap replaces the label; with no network a dialog appears and the map and its
 * labels stay untouched.
 */
package eu.cysanex.beacons.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eu.cysanex.beacons.R;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * The permission is granted before the activity is built so that start-up already holds it.
     * `idleFor` runs the main-looper tasks due within one second, including delayed ones, before
     * the fragment is looked up.
     */
    private SupportMapFragment open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * The fix is stamped with the current wall and elapsed time and a 5 m accuracy. Idling the
     * main looper after the simulated fix runs whatever it posted, so callers can assert straight
     * away.
     */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pixel comes from the projection of the camera at the time of the call. A down at 0 ms
     * and an up at 10 ms on the same pixel make a short tap with no movement.
     */
    private static void tap(SupportMapFragment fragment, LatLng where) {
        Point p = fragment.getMap().getProjection().toScreenLocation(where);
        View surface = fragment.getView();
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /**
     * Every child is cast to TextView, so a child of any other type throws. The list follows child
     * order and is empty when the view has no children.
     */
    private static List<String> texts(View surface) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) surface).getChildCount(); i++)
            texts.add(((TextView) ((ViewGroup) surface).getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void firstFixCentresTheMapAndATapMovesTheMarker() {
        SupportMapFragment fragment = open();
        GoogleMap map = fragment.getMap();

        // First fix: the camera moves to it at zoom 13, and one label reads "My location".
        fix(47.1585, 27.6014);
        assertEquals(new LatLng(47.1585, 27.6014), map.getCameraPosition().target);
        assertEquals(13f, map.getCameraPosition().zoom, 0f);
        assertEquals(listOf("My location"), texts(fragment.getView()));

        // A later fix at (47.2, 27.7) leaves the camera on the first point, so only the first fix
        // centres the map.
        fix(47.2, 27.7);
        assertEquals(new LatLng(47.1585, 27.6014), map.getCameraPosition().target);
        assertEquals(listOf("My location"), texts(fragment.getView()));

        // After each tap there is still exactly one label, so a tap moves the marker instead of
        // adding one.
        tap(fragment, new LatLng(47.16, 27.59));
        assertEquals(listOf("New location"), texts(fragment.getView()));
        tap(fragment, new LatLng(47.15, 27.61));
        assertEquals(listOf("New location"), texts(fragment.getView()));
    }

    @Test
    public void offlineTellsTheUserAndLeavesTheMapAlone() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app start offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SupportMapFragment fragment = open();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        fix(47.1585, 27.6014);
        tap(fragment, new LatLng(47.16, 27.59));
        // The camera target (0, 0) shows that neither the fix nor the tap moved the map.
        assertEquals(new LatLng(0, 0), fragment.getMap().getCameraPosition().target);
        assertTrue(texts(fragment.getView()).isEmpty());
    }

    /**
     * Returns a mutable single-element ArrayList; assertEquals compares lists element by element,
     * so it matches what `texts()` builds.
     */
    private static List<String> listOf(String s) {
        List<String> list = new ArrayList<>();
        list.add(s);
        return list;
    }
}
