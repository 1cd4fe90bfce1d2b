/*
 * Robolectric tests of BeaconActivity, reached through Shop. `setUp` picks Iasi Era, chooses three
 * (grid position, chip) pairs and starts the route; `tearDown` stops the stub server. Helper
 * methods find the shown fragment of a type, a map marker by coordinates and a marker's fill
 * colour. `range` broadcasts a ranging payload as the beacon SDK would. The tests cover the route
 * markers and promo cards, including after recreation; zip handles after drawing; the graph's
 * shortest path; beacon filtering, promotion timing and history; and the tabs and orientation
 * change.
 */
package eu.cysanex.beacons.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralio.tileview.TileView;
import com.syvibex.IBeacon;
import com.welbezo.WelbeZoApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.BeaconActivity;
import eu.cysanex.beacons.adapters.PromotionAdapter;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.dialogs.LargeBeaconDialog;
import eu.cysanex.beacons.dialogs.SmallBeaconDialog;
import eu.cysanex.beacons.fragments.RouteFragment;
import eu.cysanex.beacons.graph.GraphHandler;
import eu.cysanex.beacons.graph.Vertex;
import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.BeaconFilter;

/**
 * In the store: the route over the map with its markers and promo cards, the promotion of the
 * nearest beacon, and the tabs. The route is Paine, Rosii and Cafea in Iasi Era: start (30,76),
 * B1 (6,52), B2 (54,28), B5 (30,16).
 */
@RunWith(RobolectricTestRunner.class)
public class InStoreTest {

    /**
     * Every simulated beacon shares this UUID and major 100; only the minor tells them apart.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Shop shop;
    private BeaconActivity screen;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
        shop.pickStore();
        // Pairs (0,0), (1,0) and (5,2): grid position, then chip index within that category.
        screen = shop.enterStore(0, 0, 1, 0, 5, 2);
    }

    @After
    public void tearDown() throws Exception {
        shop.stop();
    }

    /**
     * Returns the first fragment of that class, or null if there is none. A DialogFragment counts
     * only while its dialog is showing, so a dismissed card still attached yields null.
     */
    private <T extends Fragment> T shown(Class<T> kind) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (kind.isInstance(f) && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog().isShowing())) return kind.cast(f);
        }
        return null;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * The marker's fill colour, compared with a category drawable's fill, since the drawables
     * themselves are different instances.
     */
    private int colour(ImageView marker) {
        return ((GradientDrawable) marker.getDrawable()).getColor().getDefaultColor();
    }

    /**
     * Builds the drawable from resources and reads its solid fill colour.
     */
    private int colour(int drawable) {
        return ((GradientDrawable) screen.getDrawable(drawable)).getColor().getDefaultColor();
    }

    /**
     * Beacon tags hold coordinates at ten times the route's units: `marker(6, 52)` matches
     * `coords_x` 60 and `coords_y` 520. If several children match, the last wins; with no match
     * the result is null.
     */
    private ImageView marker(double x, double y) {
        TileView map = screen.findViewById(R.id.tileview);
        ImageView found = null;
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            if (tag instanceof Beacon && ((Beacon) tag).getCoords_x() == x * 10 && ((Beacon) tag).getCoords_y() == y * 10) {
                found = (ImageView) map.getChildAt(i);
            }
        }
        return found;
    }

    /**
     * The action is the package name plus ".content", typed as a beacon payload. 2100 ms of device
     * time then pass so the screen can process it.
     */
    private void range(IBeacon... beacons) throws Exception {
        Intent intent = new Intent(screen.getPackageName() + ".content");
        intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.BEACON_TYPE);
        intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS, new ArrayList<>(Arrays.asList(beacons)));
        screen.sendBroadcast(intent);
        shop.idle(2100);
    }

    /** A beacon heard with this rssi; its power at 1 m is -59, so -65 is 2 m away. */
    private static IBeacon beacon(int minor, int rssi) {
        // The MAC ends in minor % 100, so minor 22218 gives "00:11:22:33:44:18".
        return new IBeacon(UUID, 100, minor, -59, rssi, "00:11:22:33:44:" + minor % 100);
    }

    @Test
    public void routeMapDrawsTheLegsWithMarkersAndPromoCards() throws Exception {
        // The title is the `your_route` string followed by the store's archive name.
        assertEquals(screen.getString(R.string.your_route) + " Iasi_Era", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        // a leg's ends carry their category's marker; the start (user) marker once
        assertEquals(colour(R.drawable.cat_1_brutarie), colour(marker(6, 52)));
        assertEquals(colour(R.drawable.cat_2_legume), colour(marker(54, 28)));
        assertEquals(colour(R.drawable.cat_14_bauturi), colour(marker(30, 16)));
        assertEquals(colour(R.drawable.ic_me), colour(marker(30, 76)));
        // One start marker plus six leg-end markers, the two ends of each of the three legs.
        assertEquals(1 + 6, ((TileView) screen.findViewById(R.id.tileview)).getChildCount());

        marker(6, 52).performClick();
        shop.idle(500);
        SmallBeaconDialog small = shown(SmallBeaconDialog.class);
        assertEquals("White bread", text(small, R.id.txt_name));
        assertEquals("4.0", text(small, R.id.txt_price));

        // Old 5.0 and new 4.0 give the discount "-1lei".
        small.getView().findViewById(R.id.ln_main).performClick();
        shop.idle(500);
        LargeBeaconDialog large = shown(LargeBeaconDialog.class);
        assertEquals("White bread", text(large, R.id.txt_title));
        assertEquals("5.0", text(large, R.id.txt_old_price));
        assertEquals("4.0", text(large, R.id.txt_new_price));
        assertEquals("-1lei", text(large, R.id.txt_discount_amount));
        assertEquals("Fresh every morning", text(large, R.id.txt_details));

        // Closing the small card, with 3500 ms allowed, must remove both cards.
        small.getView().findViewById(R.id.btn_close).performClick();
        shop.idle(3500);
        assertNull(shown(SmallBeaconDialog.class));
        assertNull(shown(LargeBeaconDialog.class));

        // the system recreates the screen with both cards open: they come back with their promotion
        marker(6, 52).performClick();
        shop.idle(500);
        shown(SmallBeaconDialog.class).getView().findViewById(R.id.ln_main).performClick();
        shop.idle(500);
        // Recreation replaces the activity instance, so `screen` is fetched again from `top()`
        // before the cards are checked.
        shop.device.controller().recreate();
        shop.idle(500);
        screen = (BeaconActivity) shop.top();
        assertEquals("White bread", text(shown(SmallBeaconDialog.class), R.id.txt_name));
        assertEquals("White bread", text(shown(LargeBeaconDialog.class), R.id.txt_title));
    }

    /** The file descriptors this process holds open on a zip archive. */
    private static int openArchives() throws Exception {
        // Counts the entries in /proc/self/fd whose resolved path ends in ".zip". The count works
        // only where procfs exists, as on Linux.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().endsWith(".zip")) open++;
        }
        return open;
    }

    @Test
    public void drawingTheMapLeavesNoTileOpen() throws Exception {
        TileView map = screen.findViewById(R.id.tileview);
        // Draws the whole TileView into a bitmap of its own size; any zip handle left open by tile
        // reads would raise the count.
        int before = openArchives();
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(before, openArchives());
    }

    @Test
    public void shortestPathBetweenGraphVertices() throws Exception {
        GraphHandler graph = new GraphHandler();
        // The graph comes from Iasi_Era.txt inside the archive that `pickStore` downloaded.
        graph.loadFromZip(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Iasi_Era.zip", "Iasi_Era.txt");
        List<Vertex> path = graph.getPath(30, 76, 6, 52);
        assertEquals(new Vertex(30, 76), path.get(0));
        assertEquals(new Vertex(6, 52), path.get(path.size() - 1));
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += Math.hypot(path.get(i).getX() - path.get(i - 1).getX(), path.get(i).getY() - path.get(i - 1).getY());
        }
        // 48 is 24 + 24, the x and y offsets from (30,76) to (6,52), against a straight line of
        // about 33.94.
        assertEquals(48, length, 1e-9);
        // Equal start and end give a one-vertex path. An end not on the graph, such as (7,52),
        // gives an empty path.
        assertEquals(Arrays.asList(new Vertex(18, 4)), graph.getPath(18, 4, 18, 4));
        assertTrue(graph.getPath(30, 76, 7, 52).isEmpty());
    }

    @Test
    public void nearestStableBeaconShowsItsPromoMovesTheUserAndJoinsTheHistory() throws Exception {
        ListView ranged = screen.findViewById(R.id.list_beacons);
        // too near (0.4 m) and too far (11 m) are left out
        range(beacon(22218, -65), beacon(999, -51), beacon(18448, -80));
        // Of 22218 at -65, 999 at -51 and 18448 at -80, only 22218 falls in range, so the list
        // holds one beacon.
        assertEquals(1, ranged.getAdapter().getCount());
        range(beacon(22218, -65));
        // B2 comes nearest too soon after B1: no promotion yet
        range(beacon(16303, -63), beacon(22218, -70));
        assertNull(shown(SmallBeaconDialog.class));
        // the screen times the change by the wall clock
        Thread.sleep(BeaconActivity.INTERVAL_CHANGE_PROMO + 100);
        range(beacon(16303, -63), beacon(22218, -70));
        SmallBeaconDialog small = shown(SmallBeaconDialog.class);
        assertEquals("Tomatoes", text(small, R.id.txt_name));
        View user = shown(RouteFragment.class).userMarker;
        // The centre (540, 280) is B2 (54, 28) at the map's factor of ten, so the user marker
        // jumped to the promoted beacon.
        assertEquals(540, (user.getLeft() + user.getRight()) / 2);
        assertEquals(280, (user.getTop() + user.getBottom()) / 2);
        ArrayList<String> history = new ArrayList<>();
        // The stored promo history now holds exactly the Tomatoes promotion.
        for (BeaconFilter b : Dao.getInstance(screen).readBeaconsFilterPromo()) history.add(b.getPromo_title());
        assertEquals("[Tomatoes]", history.toString());

        screen.findViewById(R.id.txt_promotions).performClick();
        shop.idle(500);
        ListView promotions = screen.findViewById(R.id.lst_view);
        assertEquals(1, promotions.getCount());
        assertEquals("9.0 LEI", ((TextView) promotions.getChildAt(0).findViewById(R.id.txt_price)).getText().toString());

        // its row, recycled for a promotion without a photo, no longer shows the tomatoes
        View row = promotions.getChildAt(0);
        ImageView photo = row.findViewById(R.id.img_icon);
        // The photo loads asynchronously, so this waits up to 5 s for a bitmap before keeping it.
        assertTrue(shop.device.until(() -> photo.getDrawable() instanceof BitmapDrawable, 5000));
        Drawable tomatoes = photo.getDrawable();
        ArrayList<BeaconFilter> plain = Dao.getInstance(screen).readBeaconsFilterPromo();
        plain.get(0).setPromo_photo(null);
        // The same row is passed as convertView with a photo-less copy of the promotion; if it
        // still held the tomatoes drawable, the recycled row would show a stale photo.
        new PromotionAdapter(screen, plain).getView(0, row, promotions);
        assertNotSame(tomatoes, photo.getDrawable());
    }

    @Test
    public void tabsShowTheListsAndLandscapeHidesTheNavigation() throws Exception {
        screen.findViewById(R.id.txt_category).performClick();
        shop.idle(500);
        assertTrue(screen.findViewById(R.id.hd_lst_view).isShown());
        screen.findViewById(R.id.txt_promotions).performClick();
        shop.idle(500);
        assertTrue(screen.findViewById(R.id.lst_view).isShown());
        screen.findViewById(R.id.txt_category).performClick();
        shop.idle(500);
        // Switching from promotions back to categories removes the promotions list from the
        // hierarchy.
        assertNull(screen.findViewById(R.id.lst_view));
        assertTrue(screen.findViewById(R.id.hd_lst_view).isShown());
        // Back closes the categories; their tab opens them again
        screen.onBackPressed();
        shop.idle(500);
        assertNull(screen.findViewById(R.id.hd_lst_view));
        screen.findViewById(R.id.txt_category).performClick();
        shop.idle(500);
        assertTrue(screen.findViewById(R.id.hd_lst_view).isShown());

        screen.findViewById(R.id.smart_shopping_settings).performClick();
        // Smart-shopping settings hide the fragment container and show the ranged beacon list.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_beacons).getVisibility());

        Configuration land = new Configuration(screen.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides the navigation and button bar and must not finish the activity; portrait
        // brings the navigation back.
        shop.device.controller().configurationChange(land);
        assertEquals(View.GONE, screen.findViewById(R.id.fr_nav).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lin_lay_btns).getVisibility());
        assertFalse(screen.isFinishing());
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        shop.device.controller().configurationChange(portrait);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fr_nav).getVisibility());
    }
}
