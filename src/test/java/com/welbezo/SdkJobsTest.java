/*
 * Runs the SDK's analytics, location tracking, geofencing, log upload, profile, buzz and
 * beacon-info jobs end to end through WelbeZoManager, and checks what the stub server recorded.
 * Each test gets a new Phone. Most tests call start() first, which sets client-secret
 * authentication and waits for two ranged regions, so the regions are in place before any beacon
 * is advertised. Beacons reach the SDK only when a scan cycle ends, while locations and geofence
 * transitions are pushed in through LocationServices. The refusal tests add paths to the server's
 * refused set and count the "METHOD path" lines of the "sdk" record.
 */
package com.welbezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.location.Location;
import android.os.Environment;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.location.LocationServices;
import com.syvibex.IBeacon;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.application.WelbeZoSDK;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.welbezo.service.db.BeaconsDb;
import com.welbezo.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import device.BleCommands;
import device.TrackingCommands;

/**
 * The SDK's other jobs from its public calls (WelbeZoManager): analytics, location tracking,
 * geofencing, logs and profile, buzz and beacon info, against the stub server; the test plays the
 * phone (Phone) and its location, network and GATT (TrackingCommands).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * Shared with WelbeZoSdkTest, whose configureAndStart sees exactly these two UUIDs ranged, so
     * both classes advertise in the regions the server hands out.
     */
    static final String SHOP = WelbeZoSdkTest.SHOP;
    static final String OUTLET = WelbeZoSdkTest.OUTLET;

    Phone phone;
    WelbeZoManager manager;

    @Before
    public void setUp() throws Exception {
        // Runs before the Phone is built, so the SDK's location client starts from the reset
        // state; the geofence tests compare exact id lists that a previous test would otherwise
        // affect.
        LocationServices.reset();
        phone = new Phone();
        manager = WelbeZoApplication.getWelbeZoManager(phone.app);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests end offline, and shutDown pumps until the SDK has no network call under way,
        // so the network comes back first.
        TrackingCommands.network(true);
        phone.shutDown();
    }

    private void start() throws Exception {
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        // Two regions means the server's UUIDs have been turned into ranged regions; advertising
        // earlier would reach no region.
        phone.waitFor("regions ranged", () -> IBeaconApplication.getIBeaconManager(phone.app).getRangedRegions().size() == 2);
    }

    /** A fix of the phone's location service. */
    private static void fix(double lat, double lng, float accuracy) {
        // A provider name, latitude, longitude and accuracy are all the SDK reads here; the
        // sighting and geofence assertions check the latitude and longitude again.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        LocationServices.deliverLocation(location);
    }

    private List<String> recorded(String kind) {
        // The server keeps request bodies by kind, and "sdk" holds one "METHOD path" line per
        // request; asked() counts those lines.
        return phone.server.recorded(kind);
    }

    @Test
    public void analyticsPostsRealtimeAndTheVisitOnLeavingTheRegion() throws Exception {
        // Switched on before start, as in the other tests that wait for the server's beacon
        // settings.
        manager.setCouponEnabled(true);
        start();
        // RSSI equal to the -59 dBm measured power puts the beacon at about 1 m, which the visit
        // records below as proximity 2.
        phone.advertise(SHOP, 100, 1, -59);
        phone.advertise(SHOP, 100, 2, -59);
        phone.endScanCycle();
        // The realtime flag comes from the server's settings for 100/2, so the stronger readings
        // are sent only once that flag is known.
        phone.waitFor("beacon settings", () -> phone.sdk().getBeaconInfo(100, 2).isRealtime());

        // The server marks 100/2 realtime, not 100/1: its change of proximity alone is posted at once.
        phone.advertise(SHOP, 100, 1, -45);
        // -45 is 14 dB above measured power, so the beacon is nearer than 1 m and recorded as
        // proximity 1.
        phone.advertise(SHOP, 100, 2, -45);
        phone.endScanCycle();
        phone.waitFor("realtime post", () -> !recorded("realtime").isEmpty());
        // Exactly one post: 100/1 changed proximity too, but it is not realtime.
        assertEquals(1, recorded("realtime").size());
        JsonObject realtime = JsonParser.parseString(recorded("realtime").get(0)).getAsJsonObject();
        JsonObject timing = realtime.getAsJsonObject("timings");
        // get() returns JsonElements, and numbers print without quotes, giving "100/2 proximity
        // 1".
        assertEquals("100/2 proximity 1", timing.get("major") + "/" + timing.get("minor") + " proximity " + timing.get("proximity"));
        // The realtime post carries the visit's id, which is how the visit is found among the
        // metrics posts later.
        String visitId = realtime.get("id").getAsString();

        // Out of range for more than five scans: the region is left and the visit posted.
        for (int scan = 0; scan < 6; scan++) {
            // Nothing is advertised again, so each cycle ends with no beacon in range.
            phone.endScanCycle();
        }
        phone.waitFor("visit posted", () -> recorded("metrics").stream().anyMatch(m -> m.contains(visitId)));
        JsonObject visit = JsonParser.parseString(recorded("metrics").stream().filter(m -> m.contains(visitId)).findFirst().get())
                .getAsJsonObject();
        assertEquals(SHOP, visit.get("uuid").getAsString());
        // A TreeMap sorts the keys, so the string is always "100/1" before "100/2" whatever order
        // the visit lists them in.
        Map<String, List<Integer>> proximities = new TreeMap<>();
        for (JsonElement beacon : visit.getAsJsonArray("timings")) {
            List<Integer> list = new ArrayList<>();
            for (JsonElement t : beacon.getAsJsonObject().getAsJsonArray("timings")) {
                list.add(t.getAsJsonObject().get("proximity").getAsInt());
            }
            proximities.put(beacon.getAsJsonObject().get("major") + "/" + beacon.getAsJsonObject().get("minor"), list);
        }
        // Each beacon's timings follow the two readings in order: 2 at -59, then 1 at -45.
        assertEquals("{100/1=[2, 1], 100/2=[2, 1]}", proximities.toString());
        // Leaving the region adds no realtime post.
        assertEquals(1, recorded("realtime").size());
    }

    @Test
    public void aStoredVisitIsSentWhenTheSdkStartsAndThenDeleted() throws Exception {
        TimingsMetrics stored = new TimingsMetrics(SHOP);
        stored.addTimingForBeacon(new IBeacon(SHOP, 100, 1, -59, -70, "00:11:22:33:64:01"), new Timing(3, new Date()));
        // Writes the visit to BeaconsData/<id>.visit under external storage, the file checked
        // below.
        stored.saveData();
        TimingsMetrics empty = new TimingsMetrics(OUTLET);
        // A visit with no timings, saved so the test can show it is dropped.
        empty.saveData();
        File file = new File(Environment.getExternalStorageDirectory(), "BeaconsData/" + stored.getId() + ".visit");
        File emptyFile = new File(Environment.getExternalStorageDirectory(), "BeaconsData/" + empty.getId() + ".visit");
        assertTrue(file.exists() && emptyFile.exists());

        // The SDK started again (as after a restart of the app): its credentials are the manifest's.
        manager.setForegroundMode(true);
        phone.waitFor("stored visit posted", () -> recorded("metrics").stream().anyMatch(m -> m.contains(stored.getId())));
        // Deletion is waited for separately because the file can still exist just after the post
        // is recorded.
        phone.waitFor("visit file deleted", () -> !file.exists());
        // A visit with no timings is dropped, not sent.
        assertFalse(emptyFile.exists());
        // The message holds every metrics body, so a failure shows what was sent.
        assertFalse(recorded("metrics").toString(), recorded("metrics").stream().anyMatch(m -> m.contains(empty.getId())));
    }

    @Test
    public void locationTrackingPostsSightingsAndResendsThemWhenTheNetworkIsBack() throws Exception {
        start();
        manager.setLocationTrackingEnabled(true);
        // The pump lets the SDK ask for locations before the first one arrives; without it the
        // location below could be missed.
        phone.pump();
        // The location comes before the advertisement, so the sighting carries its latitude and
        // longitude.
        fix(44.4268, 26.1025, 12f);
        phone.advertise(SHOP, 100, 1, -70);
        phone.endScanCycle();
        phone.waitFor("sighting posted", () -> !recorded("location-update").isEmpty());
        String sighting = recorded("location-update").get(0);
        // Matches the exact field order the SDK writes.
        assertTrue(sighting, sighting.contains("\"uuid\":\"" + SHOP + "\",\"major\":100,\"minor\":1"));
        assertTrue(sighting, sighting.contains("\"lat\":44.4268,\"lng\":26.1025"));

        // A beacon is reported once, until the history is cleared.
        phone.advertise(SHOP, 100, 1, -70);
        phone.endScanCycle();
        // Restarting clears the history, so the next sighting of 100/1 counts as new: posts go 1,
        // 1 after the repeat, then 2.
        manager.restartLocationTracking();
        phone.pump();
        phone.advertise(SHOP, 100, 1, -70);
        phone.endScanCycle();
        phone.waitFor("sighting posted again", () -> recorded("location-update").size() == 2);

        TrackingCommands.network(false);
        // A beacon not yet reported, seen while offline: it is stored in BeaconsDb instead of
        // being posted.
        phone.advertise(SHOP, 100, 2, -70);
        phone.endScanCycle();
        BeaconsDb db = new BeaconsDb(phone.app);
        phone.waitFor("sighting kept", () -> db.getAllBeacons().size() == 1);
        // Still two: the kept sighting has not been posted.
        assertEquals(2, recorded("location-update").size());

        TrackingCommands.network(true);
        // Back online, the kept sighting is posted as the third and the database empties; both
        // must hold.
        phone.waitFor("kept sighting sent", () -> recorded("location-update").size() == 3 && db.getAllBeacons().isEmpty());
        assertTrue(recorded("location-update").get(2), recorded("location-update").get(2).contains("\"major\":100,\"minor\":2"));
    }

    @Test
    public void geofencingRegistersTheNearbyRegionsAndReportsEnter() throws Exception {
        start();
        manager.enableGeofencing(true);
        phone.pump();
        // The server's regions near this location are registered as geofences around the large one
        // that follows the phone.
        fix(44.4300, 26.1100, 20f);
        phone.waitFor("geofences registered", () -> LocationServices.registeredGeofenceIds().size() == 3);
        // The order matters: the large geofence comes before the region ids.
        assertEquals(Arrays.asList("large_geofence", "1", "2"), LocationServices.registeredGeofenceIds());

        // Walking into geofence 1: the transition reaches the SDK, which reports it.
        fix(44.4268, 26.1025, 10f);
        phone.waitFor("enter posted", () -> !recorded("geofence-enter").isEmpty());
        String enter = recorded("geofence-enter").get(0);
        // The enter body pairs the region id with this install's id from Utilities.getUniqueId.
        assertTrue(enter, enter.contains("\"id\":\"1\",\"installid\":\"" + Utilities.getUniqueId(phone.app) + "\""));

        // Leaving the large geofence: the next fix re-centres it and checks the regions there.
        // The fix is given again until the SDK, told on its service's thread, listens again.
        LocationServices.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, Arrays.asList("large_geofence"));
        phone.waitFor("outlet geofence", () -> {
            fix(45.7489, 21.2087, 10f);
            return LocationServices.registeredGeofenceIds().equals(Arrays.asList("large_geofence", "3"));
        });
        // Two region checks: one for the first location and one after the large geofence was
        // re-centred.
        assertEquals(2, recorded("sdk").stream().filter(r -> r.equals("POST locations/regions/check")).count());
    }

    @Test
    public void logsAreUploadedAndTheProfileIsPosted() throws Exception {
        start();
        File log = new File(WelbeZoSDK.absolutePath, WelbeZoSDK.fileName);
        // The SDK's own log file already holds the service start, which later shows whether the
        // upload cleared it.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("SyviBex onCreate"));

        // Offline the log is kept for a later try.
        TrackingCommands.network(false);
        manager.sendLogs("field tester");
        phone.waitFor("failure told", () -> "Logs not sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload leaves the file as it was.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("SyviBex onCreate"));

        TrackingCommands.network(true);
        manager.sendLogs("field tester");
        phone.waitFor("logs uploaded", () -> !recorded("logs").isEmpty());
        String upload = recorded("logs").get(0);
        // A multipart upload: the file goes in the "logFile" part and the reporter's name in
        // "reporter".
        assertTrue(upload, upload.contains("name=\"logFile\"") && upload.contains("SyviBex onCreate"));
        assertTrue(upload, upload.contains("name=\"reporter\"") && upload.contains("field tester"));
        phone.waitFor("toast", () -> "Logs sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
        // After a good upload the earlier content is gone from the file.
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("SyviBex onCreate"));

        manager.sendGenericUserProfile("{\"age\":34,\"interests\":[\"food\"]}");
        // contains() on the list needs the whole body, so the profile is posted exactly as given.
        phone.waitFor("profile posted", () -> recorded("metrics").contains("{\"age\":34,\"interests\":[\"food\"]}"));
    }

    @Test
    public void logsSentOfflineBeforeAnyTokenAreToldNotSent() throws Exception {
        // Offline from the start: no token can be had, and the upload fails as it does with one.
        TrackingCommands.network(false);
        // No start() and no authentication mode set, so sendLogs must report failure on its own.
        manager.sendLogs("field tester");
        phone.waitFor("failure told", () -> "Logs not sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aProfileRefusedWhateverTheTokenIsPostedOnceMore() throws Exception {
        start();
        // Every POST to metrics now gets a 401.
        phone.server.refused.add("metrics");
        // Taken after start, so only the profile's posts are counted.
        long before = asked("POST metrics");
        manager.sendGenericUserProfile("{\"age\":34}");
        // pump() returns once no call has been under way for 200 ms, so the retry is included with
        // no condition to wait on.
        phone.pump();
        // Asked again once with a new token; Volley sends each request twice on a 401.
        assertEquals(recorded("sdk").toString(), before + 4, asked("POST metrics"));
    }

    @Test
    public void buzzWritesTheAlertAndBeaconInfoIsReadAndPosted() throws Exception {
        // The same address keys the GATT answers, the IBeacon given to buzz and the shadow's
        // connection list.
        String address = BleCommands.address(7, 71);
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("name", "Outlet door");
        answers.put("sysid", "0a1b2c3d4e5f6071");
        answers.put("fw", "2.1");
        answers.put("hw", "B");
        answers.put("sw", "v17");
        answers.put("battery", "87");
        answers.put("power", "-4");
        // The answers are served by name when the SDK reads the characteristics of that device.
        TrackingCommands.gatt(address, answers);
        manager.setCouponEnabled(true);
        start();

        // The server asks for 7/71's info: its characteristics are read and posted.
        phone.advertise(OUTLET, 7, 71, -65);
        phone.endScanCycle();
        phone.waitFor("beacon info posted", () -> !recorded("sysinfo").isEmpty());
        // The path is built from the "sysid" answer.
        assertTrue(recorded("sdk").contains("POST beacons/0a1b2c3d4e5f6071/info"));
        String info = recorded("sysinfo").get(0);
        for (String value : new String[]{"\"batt\":\"87\"", "\"fwver\":\"2.1\"", "\"hwver\":\"B\"", "\"name\":\"Outlet door\"",
                "\"power\":\"-4\"", "\"revision\":\"17\"", "\"major\":\"7\"", "\"minor\":\"71\"", "\"uuid\":\"" + OUTLET + "\""}) {
            assertTrue(info, info.contains(value));
        }

        // Buzz: the alert level is written to the ranged beacon, high alert unless a pattern is given.
        IBeacon beacon = new IBeacon(OUTLET, 7, 71, -59, -65, address);
        manager.buzz(beacon);
        phone.pump();
        // With no pattern, buzz writes the single byte 2.
        assertArrayEquals(new byte[]{2}, shadowOf(lastGatt(address)).getLatestWrittenBytes());
        manager.buzz(beacon, new byte[]{1, 0, 1});
        phone.pump();
        assertArrayEquals(new byte[]{1, 0, 1}, shadowOf(lastGatt(address)).getLatestWrittenBytes());
        // Three connections to that device: the info read and one for each buzz, which is why
        // lastGatt takes the newest.
        assertEquals(3, shadowOf(phone.adapter.getRemoteDevice(address)).getBluetoothGatts().size());
    }

    /** How many times the server was asked this ("POST logs"), refusals included. */
    private long asked(String request) {
        // Exact string match, so "POST logs" does not count "GET logs" or another path.
        return recorded("sdk").stream().filter(request::equals).count();
    }

    // A server that keeps answering 401: each post is tried once more with a new token, and no
    // more (Volley itself sends each try twice on a 401).
    @Test
    public void logsRefusedForGoodAreTriedOnceMoreThenTheFailureIsTold() throws Exception {
        start();
        // Four POSTs in all: the first try and the one retry, each sent twice by Volley.
        phone.server.refused.add("logs");
        manager.sendLogs("field tester");
        phone.waitFor("failure told", () -> "Logs not sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, asked("POST logs"));
    }

    @Test
    public void sightingsAndGeofenceQueriesRefusedForGoodAreTriedOnceMore() throws Exception {
        start();
        // Both are refused from the start, so the first sighting and the first region check both
        // fail for good.
        phone.server.refused.addAll(Arrays.asList("beacons/location-update", "locations/regions/check"));
        manager.setLocationTrackingEnabled(true);
        manager.enableGeofencing(true);
        // Both jobs listen before the location arrives.
        phone.pump();
        fix(44.4268, 26.1025, 12f);
        phone.advertise(SHOP, 100, 1, -70);
        phone.endScanCycle();
        // The refused sighting is kept for later, as an offline one is.
        BeaconsDb db = new BeaconsDb(phone.app);
        // Waiting on the database also waits for the sighting's retries to end, so the counts
        // below are final.
        phone.waitFor("sighting kept", () -> db.getAllBeacons().size() == 1);
        assertEquals(4, asked("POST beacons/location-update"));
        assertEquals(4, asked("POST locations/regions/check"));
    }

    @Test
    public void aGeofenceEnterRefusedForGoodIsPostedOnceMore() throws Exception {
        start();
        phone.server.refused.add("locations/regions/enter");
        manager.enableGeofencing(true);
        phone.pump();
        fix(44.4268, 26.1025, 10f);
        // The wait stops at four and its pump would show a fifth; the equality below proves there
        // is none.
        phone.waitFor("enter posted again", () -> asked("POST locations/regions/enter") >= 4);
        assertEquals(4, asked("POST locations/regions/enter"));
    }

    @Test
    public void visitsRefusedForGoodArePostedOnceMore() throws Exception {
        TimingsMetrics stored = new TimingsMetrics(OUTLET);
        stored.addTimingForBeacon(new IBeacon(OUTLET, 7, 71, -59, -70, "00:11:22:33:07:71"), new Timing(3, new Date()));
        // A stored visit, sent when the SDK starts.
        stored.saveData();
        phone.server.refused.add("metrics");
        start();
        // The first four POSTs belong to the stored visit.
        phone.waitFor("stored visit posted again", () -> asked("POST metrics") >= 4);
        // The visit of a region left.
        phone.advertise(SHOP, 100, 1, -59);
        // One cycle enters the shop region, and the six empty ones leave it, as in the analytics
        // test.
        phone.endScanCycle();
        for (int scan = 0; scan < 6; scan++) {
            phone.endScanCycle();
        }
        phone.waitFor("visit posted again", () -> asked("POST metrics") >= 8);
        // Eight: four for each of the two visits.
        assertEquals(8, asked("POST metrics"));
    }

    @Test
    public void realtimeAndBeaconInfoRefusedForGoodArePostedOnceMore() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("sysid", "0a1b2c3d4e5f6071");
        // Only the sysid is answered; it alone names the info path.
        TrackingCommands.gatt(BleCommands.address(7, 71), answers);
        phone.server.refused.addAll(Arrays.asList("realtime", "beacons/0a1b2c3d4e5f6071/info"));
        manager.setCouponEnabled(true);
        start();
        phone.advertise(SHOP, 100, 2, -59);
        phone.endScanCycle();
        phone.waitFor("beacon settings", () -> phone.sdk().getBeaconInfo(100, 2).isRealtime());
        phone.advertise(SHOP, 100, 2, -45);
        // One cycle carries both: the realtime change of 100/2 and 7/71, whose info the server
        // asks for.
        phone.advertise(OUTLET, 7, 71, -65);
        phone.endScanCycle();
        phone.waitFor("posted again", () -> asked("POST realtime") >= 4 && asked("POST beacons/0a1b2c3d4e5f6071/info") >= 4);
        assertEquals(4, asked("POST realtime"));
        assertEquals(4, asked("POST beacons/0a1b2c3d4e5f6071/info"));
    }

    @Test
    public void leavingTheLargeGeofenceAfterTrackingIsSwitchedOffListensAgain() throws Exception {
        start();
        manager.setLocationTrackingEnabled(true);
        // Both on, so geofencing shares the location client that tracking then turns off.
        manager.enableGeofencing(true);
        phone.pump();
        fix(44.4300, 26.1100, 20f);
        phone.waitFor("geofences registered", () -> LocationServices.registeredGeofenceIds().size() == 3);
        // Tracking off disconnects the client geofencing shares; geofencing goes on.
        manager.setLocationTrackingEnabled(false);
        phone.pump();
        LocationServices.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, Arrays.asList("large_geofence"));
        phone.waitFor("outlet geofence", () -> {
            fix(45.7489, 21.2087, 10f);
            return LocationServices.registeredGeofenceIds().equals(Arrays.asList("large_geofence", "3"));
        });
    }

    private BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(phone.adapter.getRemoteDevice(address)).getBluetoothGatts();
        // The newest connection is the last in the shadow's list; each buzz and read opens its
        // own.
        return gatts.get(gatts.size() - 1);
    }
}
