/*
 * Robolectric tests that drive the beacon library end to end. setUp resets the manager singleton
 * and records each listener callback as a short string in events. bind stands up the service and
 * connects the client, advertise feeds a crafted scan record to each registered LE scan callback,
 * and endScanCycle waits out a cycle so its results arrive. Most tests compare events from one
 * cycle; others read the app's broadcasts, the stored settings or the adapter's registered
 * callbacks.
 */
package com.syvibex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.client.RangeListener;
import com.syvibex.client.impl.IBeaconManagerImpl;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.ServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The scanner as an app uses it: bind through IBeaconApplication, range or monitor a region, and
 * advertisements arrive at the phone's radio (Robolectric's adapter). The test plays the host: it
 * runs the IBeaconService that bind started and hands its binder to the recorded connection.
 * The client is a plain app: the library is tested without the SDK that the product's own
 * Application starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IBeaconScannerTest {

    /**
     * Most tests range or monitor this UUID; OTHER serves only as a UUID that no region asks for.
     */
    private static final String SHOP = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final String OTHER = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private Application app;
    private BluetoothAdapter adapter;
    private IBeaconManager manager;
    private ServiceController<IBeaconService> host;
    /**
     * Each callback appends a line such as "range shop 1" or "enter shop"; endScanCycle clears the
     * list, so a test sees only one cycle's events.
     */
    private final List<String> events = new ArrayList<>();
    private final List<IBeacon> ranged = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The manager is a process singleton; each test is a fresh process.
        Field instance = IBeaconManagerImpl.class.getDeclaredField("sInstance");
        // Clears the static sInstance by reflection; otherwise a manager and its listeners from an
        // earlier test in the same JVM would be reused.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = IBeaconApplication.getIBeaconManager(app);
        manager.addRangeListener(new RangeListener() {
            @Override
            public void onBeaconsRangedInRegion(List<IBeacon> iBeacons, Region region) {
                events.add("range " + region.getUniqueId() + " " + iBeacons.size());
                ranged.addAll(iBeacons);
            }
        });
        manager.addMonitorListener(new MonitorListener() {
            @Override
            public void onEnterRegion(Region region) {
                events.add("enter " + region.getUniqueId());
            }

            @Override
            public void onExitRegion(Region region) {
                events.add("exit " + region.getUniqueId());
            }

            @Override
            public void onDetermineStateForRegion(int state, Region region) {
                events.add("state " + region.getUniqueId() + " " + state);
            }
        });
    }

    /** Binds as an app does, playing the host: the service runs, its binder reaches the client. */
    private void bind() {
        Intent intent = new Intent(app, IBeaconService.class);
        // The service is built once per test, and later bind calls reuse it, so the rebinding
        // tests talk to the same scanner.
        if (host == null) {
            host = Robolectric.buildService(IBeaconService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), host.get().onBind(intent));
        }
        manager.bind(app, false);
        // The manager's start request is taken from the shadow and delivered as onStartCommand;
        // the idle that follows runs the connection callback and the messages exchanged with the
        // service.
        host.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An advertisement: flags, then manufacturer data of the company, iBeacon type 0x02 0x15. */
    private void advertise(int company, String uuid, int major, int minor, int rssi, int txPower) {
        UUID id = UUID.fromString(uuid);
        // 62 bytes: 3 of flags, 27 of manufacturer data, and the rest zero. The length byte 26
        // covers type 0xFF, 2 company bytes, 0x02 0x15, the 16-byte UUID, 2-byte major and minor,
        // and 1 power byte: 1+2+2+16+2+2+1 = 26.
        ByteBuffer record = ByteBuffer.allocate(62);
        // The company id goes low byte first, so 0x004C is written as 0x4C, 0x00.
        record.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, (byte) company, (byte) (company >> 8), 2, 0x15});
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // ByteBuffer is big-endian, so major 0x1234 is written as 0x12, 0x34; the casts keep only
        // the low 16 or 8 bits.
        record.putShort((short) major).putShort((short) minor).put((byte) txPower);
        // The record goes to each callback the scanner registered, as if the radio had heard it
        // from one fixed address.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record.array());
        }
    }

    /** Lets the scan cycle (1.1 s of wall time) end and its results reach the listeners. */
    private void endScanCycle() throws InterruptedException {
        events.clear();
        // The sleep passes the cycle's wall-clock end, and the idle then runs what the service
        // posted to the main looper, delivering results to the listeners.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void rangingDeliversMatchingBeaconWithItsReadings() throws Exception {
        bind();
        // The server's UUIDs may come in upper case.
        manager.startRangingBeaconsInRegion(new Region("shop", SHOP.toUpperCase(), null, null));
        advertise(0x004C, SHOP, 0x1234, 0xBEEF, -65, -59);
        endScanCycle();

        // One delivery with one beacon even though the region's UUID was given in upper case;
        // getProximityUuid then reports the lower-case form.
        assertEquals("[range shop 1]", events.toString());
        IBeacon beacon = ranged.get(0);
        assertEquals(SHOP, beacon.getProximityUuid());
        assertEquals(0x1234, beacon.getMajor());
        assertEquals(0xBEEF, beacon.getMinor());
        assertEquals(-65, beacon.getRssi());
        assertEquals("00:11:22:33:44:55", beacon.getBluetoothAddress());
        // 6 dB below the 1 m power: about 2 m, near.
        assertEquals(2.0, beacon.getAccuracy(), 0.01);
        assertEquals(2, beacon.getProximity());
    }

    @Test
    public void otherUuidsAndNonIBeaconRecordsReachNoListener() throws Exception {
        bind();
        manager.startRangingBeaconsInRegion(new Region("shop", SHOP, null, null));
        // Neither the other UUID nor the record under company 0x0059 matches, yet the region is
        // still reported once with 0 beacons.
        advertise(0x004C, OTHER, 1, 2, -60, -59);
        advertise(0x0059, SHOP, 1, 2, -60, -59);
        endScanCycle();

        assertEquals("[range shop 0]", events.toString());
    }

    @Test
    public void proximityFollowsTheSignal() {
        // With a 1 m power of -59, an rssi of -50 gives 1, -80 gives 3, and an rssi of 0 gives 0.
        assertEquals(1, new IBeacon(SHOP, 1, 1, -59, -50, null).getProximity());
        assertEquals(3, new IBeacon(SHOP, 1, 1, -59, -80, null).getProximity());
        assertEquals(0, new IBeacon(SHOP, 1, 1, -59, 0, null).getProximity());
    }

    @Test
    public void stopRangingEndsDeliveries() throws Exception {
        bind();
        Region shop = new Region("shop", SHOP, null, null);
        manager.startRangingBeaconsInRegion(shop);
        advertise(0x004C, SHOP, 1, 2, -60, -59);
        endScanCycle();
        assertEquals("[range shop 1]", events.toString());

        // Once ranging stops, a matching advertisement causes no callback at all, not even an
        // empty range.
        manager.stopRangingBeaconsInRegion(shop);
        advertise(0x004C, SHOP, 1, 2, -60, -59);
        endScanCycle();
        assertEquals("[]", events.toString());
    }

    @Test
    public void monitoringTellsEnterThenExitWhenNoLongerSeen() throws Exception {
        bind();
        // The region narrows to major 1, so the advertisement with major 1 and minor 7 matches.
        Region shop = new Region("shop", SHOP, 1, null);
        manager.startMonitoringBeaconsInRegion(shop);
        advertise(0x004C, SHOP, 1, 7, -60, -59);
        endScanCycle();
        assertEquals("[enter shop, state shop 1]", events.toString());

        // Seen a second time, the region gets only its state and no second enter.
        advertise(0x004C, SHOP, 1, 7, -60, -59);
        endScanCycle();
        assertEquals("[state shop 1]", events.toString());

        // Last seen a minute ago, and nothing heard since.
        ContentValues lastSeen = new ContentValues();
        lastSeen.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, System.currentTimeMillis() - 60000);
        // A null selection updates every region row in the service's provider, backdating its last
        // sighting so the next cycle counts the region as gone.
        app.getContentResolver().update(ServiceUtils.getContentUri(app), lastSeen, null, null);
        endScanCycle();
        assertEquals("[exit shop, state shop 0]", events.toString());
    }

    @Test
    public void backgroundPeriodSetBeforeBindReachesTheService() throws Exception {
        // The period is set while nothing is bound, and bind must carry it to the service, as the
        // stored setting read afterwards shows.
        manager.setBackgroundBetweenScanPeriod(10000);
        bind();
        assertEquals(10000, IBeaconSettings.getBackgroundBetweenScanPeriod(app));
    }

    /** The updates the scanner broadcast to the app (sent while the app is not bound). */
    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the scanner's update action, the package name followed by ".ibeacons", is kept.
            if (intent.getAction().equals(app.getPackageName() + ".ibeacons")) sent.add(intent);
        }
        return sent;
    }

    @Test
    public void updatesForAnUnboundAppGoToThatAppAlone() throws Exception {
        bind();
        manager.startRangingBeaconsInRegion(new Region("shop", SHOP, null, null));
        manager.startMonitoringBeaconsInRegion(new Region("aisle", SHOP, 1, null));
        manager.unBind(app);
        advertise(0x004C, SHOP, 1, 7, -60, -59);
        endScanCycle();

        List<Intent> sent = broadcasts();
        assertEquals(3, sent.size()); // ranged, entered, state
        // Each broadcast is addressed to the app's own package rather than to every receiver.
        for (Intent intent : sent) assertEquals(app.getPackageName(), intent.getPackage());
    }

    @Test
    public void comingBackDuringTheBackgroundPauseKeepsOneScanLoop() throws Exception {
        bind();
        manager.startRangingBeaconsInRegion(new Region("shop", SHOP, null, null));
        manager.unBind(app);
        endScanCycle(); // ended in the background: the next scan is 5 s away
        bind(); // the app comes back and leaves again while the scanner waits
        manager.unBind(app);
        endScanCycle();
        advertise(0x004C, SHOP, 1, 2, -60, -59);
        // Earlier broadcasts are cleared so only the last cycle's are counted; a single broadcast
        // means the range was delivered once.
        shadowOf(app).clearBroadcastIntents();
        endScanCycle();
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void aScannerStartedAgainAfterItsProcessDiedGetsTheClientBack() throws Exception {
        bind();
        // The connection the manager passed to bindService, kept to replay the system's disconnect
        // and reconnect.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // The scanner's process dies; the system starts the service again and reconnects.
        Intent intent = new Intent(app, IBeaconService.class);
        host.destroy();
        connection.onServiceDisconnected(intent.getComponent());
        // A new service instance is created and started as the system would, and its binder goes
        // to the same connection.
        host = Robolectric.buildService(IBeaconService.class, intent).create().startCommand(0, 1);
        connection.onServiceConnected(intent.getComponent(), host.get().onBind(intent));
        shadowOf(Looper.getMainLooper()).idle();

        manager.startRangingBeaconsInRegion(new Region("shop", SHOP, null, null));
        advertise(0x004C, SHOP, 1, 2, -60, -59);
        endScanCycle();
        assertEquals("[range shop 1]", events.toString());
    }

    @Test
    public void aClientWhoseProcessDiedIsDroppedAndTheScannerPausesAgain() throws Exception {
        Intent intent = new Intent(app, IBeaconService.class);
        // This test never binds; it registers a client by hand through the service's Messenger.
        host = Robolectric.buildService(IBeaconService.class, intent).create().startCommand(0, 1);
        // The client registered, then its process died without unregistering.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    // Returning null from queryLocalInterface makes the Messenger treat the binder
                    // as remote, and any other call throws DeadObjectException, as a binder whose
                    // process is gone would.
                    if (method.getName().equals("queryLocalInterface")) return null;
                    throw new DeadObjectException();
                });
        Bundle client = new Bundle();
        client.putString(ServiceUtils.EXTRA_PACKAGE_NAME, app.getPackageName());
        // A client registers with its package name and a background pause, here 5000 ms.
        client.putLong(ServiceUtils.EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD, 5000);
        Message register = Message.obtain(null, ServiceUtils.MSG_REGISTER_CLIENT, client);
        register.replyTo = new Messenger(dead);
        new Messenger(host.get().onBind(intent)).send(register);
        // Ranging gives the service work for a cycle, after which the dead client must have been
        // dropped.
        manager.startRangingBeaconsInRegion(new Region("shop", SHOP, null, null));
        endScanCycle();

        // No client is left: background periods, so the radio rests until the next scan.
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
