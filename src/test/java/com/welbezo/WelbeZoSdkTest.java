package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.model.Tag;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.api.oauth.AuthenticationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import eu.cysanex.beacons.beaconsUtils.ContentReceiver;

/**
 * The SDK's jobs from its public calls (WelbeZoApplication / WelbeZoManager), with the app's
 * ContentReceiver listening, against the stub server; the test plays the phone (Phone).
 */
@RunWith(RobolectricTestRunner.class)
public class WelbeZoSdkTest {

    static final String SHOP = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String OUTLET = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    Phone phone;
    WelbeZoManager manager;
    final List<IBeacon> ranged = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<Tag> tags = new ArrayList<>();
    final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        manager = WelbeZoApplication.getWelbeZoManager(phone.app);
        ContentReceiver receiver = ContentReceiver.getInstance();
        receiver.setWelbeZoSDKListener(new WelbeZoSDKListener() {
            @Override
            public void onCouponsReceived(List<Coupon> list) {
                coupons.addAll(list);
            }

            @Override
            public void onTagsReceived(List<Tag> list) {
                tags.addAll(list);
            }

            @Override
            public void didRangeBeaconsInRegion(List<IBeacon> list) {
                ranged.addAll(list);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                errors.add(errorCode);
            }
        });
        phone.app.registerReceiver(receiver, new IntentFilter(phone.app.getPackageName() + ".content"));
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private List<String> rangedRegionIds() {
        List<String> ids = new ArrayList<>();
        for (Region region : IBeaconApplication.getIBeaconManager(phone.app).getRangedRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids;
    }

    private void start() throws InterruptedException {
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        phone.waitFor("regions ranged", () -> rangedRegionIds().size() == 2);
    }

    @Test
    public void configureAndStart() throws Exception {
        manager.setForegroundMode(true);
        manager.setBackgroundBetweenScanPeriod(7000);
        start();

        assertEquals("[" + SHOP + ", " + OUTLET + "]", rangedRegionIds().toString());
        List<String> requests = phone.server.recorded("sdk");
        assertTrue(requests.toString(), requests.contains("POST /oauth/client"));
        assertTrue(requests.toString(), requests.contains("GET uuids"));
        String tokenRequest = phone.server.recorded("oauth").get(0);
        assertTrue(tokenRequest, tokenRequest.contains("\"client_id\":\"cysanex-beacons-app\""));
        assertTrue(manager.isInForeground());

        manager.stopScan();
        phone.pump();
        assertTrue(rangedRegionIds().isEmpty());
        manager.startScan();
        phone.pump();
        assertEquals(2, rangedRegionIds().size());

        assertTrue(manager.isBluetoothAvailable());
        shadowOf(phone.adapter).setEnabled(false);
        assertFalse(manager.isBluetoothAvailable());
        manager.enableBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.app).getNextStartedActivity().getAction());

        manager.setForegroundMode(false);
        phone.pump();
        assertFalse(manager.isInForeground());
    }
}
