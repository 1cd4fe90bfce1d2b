package eu.cysanex.beacons.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.BeaconActivity;
import eu.cysanex.beacons.activities.CategoriiActivity;
import eu.cysanex.beacons.beaconsUtils.ContentReceiver;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.CategoryList;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.holders.StoreList;
import eu.cysanex.beacons.retrofit.RestClient;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.StubServer;

/**
 * The phone in a shopping test: the stub server the app's settings point at, and the steps the
 * user takes before the shopping screens.
 */
class Shop {

    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server;

    Shop() throws Exception {
        // Each test is a fresh phone: the process singletons go with the old one.
        reset(RestClient.class, "restAdapter");
        reset(RestClient.class, "apiService");
        reset(Dao.class, "dao");
        reset(ContentReceiver.class, "sInstance");
        server = new StubServer();
        System.setProperty("beacons.api.url", server.url() + "/api");
        System.setProperty("welbezo.api.url", server.url());
        System.setProperty("welbezo.oauth.url", server.url());
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lists loaded and the store picked, as the start screens leave them. */
    void pickStore(int id) throws Exception {
        final ArrayList<Store> stores = new ArrayList<>();
        final ArrayList<Category> categories = new ArrayList<>();
        RestClient.getUserApi(app).getStoreList("key", new Callback<StoreList>() {
            public void success(StoreList list, Response response) {
                stores.addAll(list.getItems());
            }

            public void failure(RetrofitError error) {
            }
        });
        RestClient.getUserApi(app).getCategoryList("key", new Callback<CategoryList>() {
            public void success(CategoryList list, Response response) {
                categories.addAll(list.getItems());
            }

            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> !stores.isEmpty() && !categories.isEmpty());
        Dao.getInstance(app).writeStoreList(stores);
        Dao.getInstance(app).writeCategoryList(categories);
        Store store = stores.get(id - 1);
        Dao.getInstance(app).writeSelectedStore(store);
        String name = store.getName().replace(' ', '_');
        Files.copy(new File(StubServer.DATA, "app/maps/" + name + ".zip").toPath(),
                new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name + ".zip").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the main thread until the condition holds, the network answering meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity the given one started last, running. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> kind) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && kind.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup();
        idle(100);
        return controller;
    }

    /** On the categories screen, taps each category at the grid position and the chip after it. */
    static void choose(CategoriiActivity screen, int... positionAndChip) {
        GridView grid = screen.findViewById(R.id.categorii_gridview);
        for (int i = 0; i < positionAndChip.length; i += 2) {
            grid.performItemClick(grid.getChildAt(positionAndChip[i]), positionAndChip[i], positionAndChip[i]);
            idle(1000);
            ((ViewGroup) screen.findViewById(R.id.flow_layout)).getChildAt(positionAndChip[i + 1]).performClick();
        }
    }

    /** From the categories screen with those chips chosen, the route started: the in-store screen. */
    ActivityController<BeaconActivity> enterStore(int... positionAndChip) throws Exception {
        CategoriiActivity screen = Robolectric.buildActivity(CategoriiActivity.class).setup().get();
        idle(100);
        choose(screen, positionAndChip);
        screen.findViewById(R.id.btn_start).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return next(screen, BeaconActivity.class);
    }

    void stop() {
        server.stop();
    }
}
