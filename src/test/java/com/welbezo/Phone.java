package com.welbezo;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;

import java.util.function.BooleanSupplier;

import device.BleCommands;
import device.Device;
import server.StubServer;

/**
 * The phone around the SDK in a test: the console's Device (a new process with the stub server the
 * settings point at, and the host that runs the services Robolectric only records: SyviBex, and
 * the IBeaconService it binds) with Bluetooth on. Advertisements reach the scanner's radio.
 */
class Phone {

    final Device device;
    final Application app;
    final BluetoothAdapter adapter;
    StubServer server;

    Phone() throws Exception {
        device = new Device();
        app = device.app;
        server = device.server;
        BleCommands.bluetooth(true);
        adapter = BleCommands.adapter();
    }

    /** The SDK's service, as the phone runs it. */
    SyviBex sdk() {
        return device.service(SyviBex.class);
    }

    void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("welbezo.api.url", server.url());
        System.setProperty("welbezo.oauth.url", server.url());
    }

    /** The SDK's calls under way end before the server goes, so none reaches the next test. */
    void shutDown() throws Exception {
        pump();
        WelbeZoWebService.getInstance(app).getRequestQueue().stop();
        server.stop();
    }

    /**
     * Runs what is due on the main looper and hosts the services, until the SDK is quiet (no
     * network call under way) for 200 ms. The clock stands: the scanner's cycle goes on.
     */
    void pump() throws Exception {
        device.idle(0);
    }

    /** Runs the phone (network replies come on Volley's threads) until the condition holds, then pumps. */
    void waitFor(String what, BooleanSupplier condition) throws Exception {
        if (!device.until(condition, 15000)) {
            throw new AssertionError("Timed out waiting for " + what);
        }
        pump();
    }

    /** An iBeacon advertisement (measured power -59 dBm at 1 m) received by the radio. */
    void advertise(String uuid, int major, int minor, int rssi) {
        BleCommands.advertise(uuid, major, minor, rssi, -59);
    }

    /** Lets the scanner's cycle (1.1 s of wall time) end and its results reach the SDK. */
    void endScanCycle() throws Exception {
        BleCommands.endScanCycle();
        pump();
    }
}
