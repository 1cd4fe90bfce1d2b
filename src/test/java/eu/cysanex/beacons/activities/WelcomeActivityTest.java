/*
 * Robolectric tests of the app's start, driven through a Device that launches it against a stub
 * server. `launch()` creates a fresh Device before each test, and `stop()` stops its server after.
 * A test either launches directly or goes through `showStoreList`: launch, tap "go", then tap the
 * store chooser, idling after each tap. Results are read back from the views and through Dao. The
 * tests cover the lists downloaded at start, picking a store and downloading its archive, starting
 * with the server down, and leaving the list without a pick.
 */
package eu.cysanex.beacons.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import device.Device;
import eu.cysanex.beacons.R;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.Store;
import server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's start: welcome and tutorial, lists from the server, choosing a store. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Rebuilt in `launch()` for every test; it owns the stub server that `stop()` shuts down.
     */
    private Device device;
    /**
     * Set by `device.launch()`, either directly or in `showStoreList`; every view lookup goes
     * through it.
     */
    private Activity activity;

    @Before
    public void launch() throws Exception {
        device = new Device();
    }

    @After
    public void stop() {
        // Runs after every test, including the one that stops the server itself before launching.
        device.server.stop();
    }

    @Test
    public void startsOnTheWelcomeScreenWithBothListsFromTheServer() throws Exception {
        // The welcome screen shows the go button and tutorial page "1".
        activity = device.launch();
        assertTrue(activity instanceof WelcomeActivity);
        assertTrue(activity.findViewById(R.id.btn_go).isShown());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tutorial_screen_number)).getText().toString());

        // The lists are read from Dao right after launch, so fetching and storing them is part of
        // start-up. The expected map URL is built from `server.url()`, so it matches whatever
        // address the stub server has.
        ArrayList<Store> stores = Dao.getInstance(activity).readStoreList();
        assertEquals(2, stores.size());
        assertEquals("Iasi Era", stores.get(0).getName());
        assertEquals(device.server.url() + "/files/app/maps/Iasi_Era.zip", stores.get(0).getMap());
        assertEquals(600, stores.get(0).getWidth_svg());
        // Six categories are expected; the first has colour #C0392B and three subcategories, the
        // first of which has id 11.
        ArrayList<Category> categories = Dao.getInstance(activity).readCategoryList();
        assertEquals(6, categories.size());
        assertEquals("#C0392B", categories.get(0).getColor());
        assertEquals(3, categories.get(0).getSubcategories().size());
        assertEquals(11, categories.get(0).getSubcategories().get(0).getId());
    }

    @Test
    public void pickingAStoreSavesAndLabelsItAndDownloadsItsArchive() throws Exception {
        showStoreList();
        ListView list = activity.findViewById(R.id.lst_stores);
        // Passing the adapter's own view for position 0 picks the first store, Iasi Era.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        device.idle();

        assertEquals("Iasi Era", Dao.getInstance(activity).readSelectedStore().getName());
        assertEquals("Iasi Era", ((Button) activity.findViewById(R.id.btn_choose_store)).getText().toString());
        assertNull(activity.findViewById(R.id.lst_stores));
        File zip = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Iasi_Era.zip");
        // The archive arrives asynchronously, so `until` polls up to 5000 ms before the bytes are
        // compared with the stub server's copy in `StubServer.DATA`.
        assertTrue(device.until(zip::isFile, 5000));
        assertArrayEquals(Files.readAllBytes(new File(StubServer.DATA, "app/maps/Iasi_Era.zip").toPath()), Files.readAllBytes(zip.toPath()));

        // the list opened again shows the saved store white on blue, the others blue on white
        activity.findViewById(R.id.btn_choose_store).performClick();
        device.idle();
        list = activity.findViewById(R.id.lst_stores);
        // Position 0 is the saved store and gets white text; position 1 keeps the blue colour
        // resource.
        assertEquals(Color.WHITE, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.blue), ((TextView) list.getAdapter().getView(1, null, list)).getCurrentTextColor());
    }

    @Test
    public void withTheServerDownItStillStartsAndStoresNoLists() throws Exception {
        // With the server stopped before launch, start-up must still reach the welcome screen and
        // leave both stored lists empty.
        device.server.stop();
        activity = device.launch();

        assertTrue(activity.findViewById(R.id.btn_go).isShown());
        assertTrue(Dao.getInstance(activity).readStoreList().isEmpty());
        assertTrue(Dao.getInstance(activity).readCategoryList().isEmpty());
    }

    @Test
    public void closingTheListWithoutAPickSavesNothing() throws Exception {
        showStoreList();
        // `img_close` dismisses the list without a pick. Nothing is saved, the button keeps the
        // `choose_store` text, and the downloads folder holds no files.
        activity.findViewById(R.id.img_close).performClick();
        device.idle();

        assertNull(Dao.getInstance(activity).readSelectedStore());
        assertNull(activity.findViewById(R.id.lst_stores));
        assertEquals(activity.getString(R.string.choose_store), ((Button) activity.findViewById(R.id.btn_choose_store)).getText().toString());
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);

        // Back closes it the same way and leaves the app on the chooser
        activity.findViewById(R.id.btn_choose_store).performClick();
        device.idle();
        // Back on the reopened list must close it just as the close image does, and leave the
        // chooser button showing.
        activity.onBackPressed();
        device.idle();
        assertNull(activity.findViewById(R.id.lst_stores));
        assertTrue(activity.findViewById(R.id.btn_choose_store).isShown());
        assertNull(Dao.getInstance(activity).readSelectedStore());
    }

    /**
     * Launches the app, then takes the user from the welcome screen to the open store list, idling
     * after each click.
     */
    private void showStoreList() throws Exception {
        activity = device.launch();
        activity.findViewById(R.id.btn_go).performClick();
        device.idle();
        activity.findViewById(R.id.btn_choose_store).performClick();
        device.idle();
    }
}
