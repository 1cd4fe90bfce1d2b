package com.welbezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syvibex.client.impl.IBeaconManagerImpl;
import com.syvibex.service.IBeaconService;
import com.welbezo.receivers.NetworkStateReceiver;
import com.welbezo.service.ContentManager;
import com.welbezo.service.RegionsMonitor;
import com.welbezo.service.SyviBex;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.location.LocationManager;
import com.welbezo.service.logs.LogsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import eu.cysanex.beacons.beaconsUtils.ContentReceiver;
import server.StubServer;

/**
 * The phone around the SDK in a test: the stub server the settings point at, Bluetooth on, and
 * the host that runs the services Robolectric only records (SyviBex, and the IBeaconService it
 * binds), delivering what the app started to them. Advertisements reach the scanner's radio.
 */
class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    StubServer server;
    ServiceController<SyviBex> sdk;
    final ServiceController<IBeaconService> scanner;
    private int startId;

    Phone() throws Exception {
        // Each test is a fresh phone: the process singletons go with the old one.
        for (Class<?> c : new Class<?>[]{WelbeZoManagerImpl.class, WelbeZoWebService.class, RegionsMonitor.class,
                AccountManager.class, ContentManager.class, AnalyticsManager.class, LocationManager.class,
                LogsManager.class, BleManager.class, NetworkStateReceiver.class, ContentReceiver.class,
                IBeaconManagerImpl.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        startServer();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent bind = new Intent(app, IBeaconService.class);
        scanner = Robolectric.buildService(IBeaconService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), scanner.get().onBind(bind));
    }

    void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("welbezo.api.url", server.url());
        System.setProperty("welbezo.oauth.url", server.url());
    }

    void shutDown() {
        if (sdk != null) {
            WelbeZoWebService.getInstance(app).getRequestQueue().stop();
        }
        server.stop();
    }

    /** Runs the main looper and hands every started service intent to its service. */
    void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(SyviBex.class.getName())) {
                if (sdk == null) {
                    sdk = Robolectric.buildService(SyviBex.class, intent).create();
                }
                sdk.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(IBeaconService.class.getName())) {
                scanner.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Pumps until the condition holds (network replies come on Volley's threads). */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** An iBeacon advertisement (measured power -59 dBm at 1 m) received by the radio. */
    void advertise(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 2, 0x15});
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF)),
                    rssi, record.array());
        }
    }

    /** Lets the scanner's cycle (1.1 s of wall time) end and its results reach the SDK. */
    void endScanCycle() throws InterruptedException {
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        pump();
    }
}
