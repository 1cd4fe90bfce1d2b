package eu.cysanex.beacons.screens;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import com.syvibex.service.IBeaconService;

import device.Console;
import device.Device;
import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.BeaconActivity;
import eu.cysanex.beacons.activities.CategoriiActivity;

/**
 * The phone in a shopping test (the device console's Device), and the user's steps from the app's
 * start to the shopping screens.
 */
class Shop {

    final Device device;

    Shop() throws Exception {
        device = new Device();
        Console.COMMANDS.get("bluetooth").run(device, new String[]{"on"});
        // the scanner the SDK binds to
        device.service(IBeaconService.class);
    }

    Activity top() {
        return device.activity();
    }

    /** From the launcher: the welcome screen, the store list, Iasi Era picked. */
    CategoriiActivity pickStore() throws Exception {
        device.launch();
        top().findViewById(R.id.btn_go).performClick();
        device.idle();
        top().findViewById(R.id.btn_choose_store).performClick();
        device.idle();
        ListView stores = top().findViewById(R.id.lst_stores);
        stores.performItemClick(stores.getAdapter().getView(0, null, stores), 0, 0);
        File archive = new File(device.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Iasi_Era.zip");
        assertTrue(device.until(() -> top() instanceof CategoriiActivity && archive.isFile(), 10000));
        device.idle();
        return (CategoriiActivity) top();
    }

    /** On the categories screen, taps each category at the grid position and the chip after it. */
    void choose(int... positionAndChip) throws Exception {
        GridView grid = top().findViewById(R.id.categorii_gridview);
        for (int i = 0; i < positionAndChip.length; i += 2) {
            grid.performItemClick(grid.getChildAt(positionAndChip[i]), positionAndChip[i], positionAndChip[i]);
            idle(1000);
            ((ViewGroup) top().findViewById(R.id.flow_layout)).getChildAt(positionAndChip[i + 1]).performClick();
        }
    }

    /** With those chips chosen, the route started: the in-store screen. */
    BeaconActivity enterStore(int... positionAndChip) throws Exception {
        choose(positionAndChip);
        top().findViewById(R.id.btn_start).performClick();
        assertTrue(device.until(() -> top() instanceof BeaconActivity, 10000));
        device.idle();
        return (BeaconActivity) top();
    }

    /** Lets that much of the phone's time pass. */
    void idle(long millis) throws Exception {
        device.waitMs(millis);
    }

    void stop() {
        device.server.stop();
    }
}
