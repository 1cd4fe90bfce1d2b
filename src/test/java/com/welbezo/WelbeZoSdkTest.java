/*
 * Runs the SDK's public calls through WelbeZoManager and WelbeZoApplication against the stub
 * server, with the app's ContentReceiver listening. Its listener stores ranged beacons, coupons,
 * tags and error codes in lists that the tests wait on and check. Each test builds a new Phone,
 * sets credentials, waits for ranged regions, and then advertises beacons and ends scan cycles to
 * trigger coupons, metrics and broadcasts. Other tests stop the server or refuse paths to check
 * events kept in EventsDb and retried requests.
 */
package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import android.content.IntentFilter;

import com.syvibex.IBeacon;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.model.Tag;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.welbezo.service.db.EventsDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import eu.cysanex.beacons.beaconsUtils.ContentReceiver;

/**
 * The SDK's jobs from its public calls (WelbeZoApplication / WelbeZoManager), with the app's
 * ContentReceiver listening, against the stub server; the test plays the phone (Phone).
 */
@RunWith(RobolectricTestRunner.class)
public class WelbeZoSdkTest {

    /**
     * The two region UUIDs the server hands out; SdkJobsTest uses them too.
     */
    static final String SHOP = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String OUTLET = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /** The web coupon's id needs a long. */
    static final long WEB = 4000000502L;

    Phone phone;
    WelbeZoManager manager;
    /**
     * Filled by the listener below from the broadcasts; the tests read them after waitFor.
     */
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
        // Registered on the package's ".content" action, the action the listener's broadcasts are
        // sent on.
        phone.app.registerReceiver(receiver, new IntentFilter(phone.app.getPackageName() + ".content"));
    }

    @After
    public void tearDown() throws Exception {
        phone.shutDown();
    }

    private List<String> rangedRegionIds() {
        List<String> ids = new ArrayList<>();
        for (Region region : IBeaconApplication.getIBeaconManager(phone.app).getRangedRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids;
    }

    private void start() throws Exception {
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        // Two ranged regions means the credentials worked and the server's UUIDs were turned into
        // regions.
        phone.waitFor("regions ranged", () -> rangedRegionIds().size() == 2);
    }

    @Test
    public void configureAndStart() throws Exception {
        // The app's order: credentials first, then the foreground (BeaconActivity init, onResume).
        start();
        manager.setForegroundMode(true);
        phone.pump();

        // A TreeSet gives a fixed order: "e2..." sorts before "f7...".
        assertEquals("[" + OUTLET + ", " + SHOP + "]", new TreeSet<>(rangedRegionIds()).toString());
        List<String> requests = phone.server.recorded("sdk");
        assertTrue(requests.toString(), requests.contains("POST /oauth/client"));
        assertTrue(requests.toString(), requests.contains("GET uuids"));
        String tokenRequest = phone.server.recorded("oauth").get(0);
        // The token request carries the client id the SDK takes from its configuration.
        assertTrue(tokenRequest, tokenRequest.contains("\"client_id\":\"cysanex-beacons-app\""));
        assertTrue(manager.isInForeground());

        manager.setBackgroundBetweenScanPeriod(7000);
        phone.pump();
        // The period set through the manager lands in the scanner's own settings.
        assertEquals(7000, IBeaconSettings.getBackgroundBetweenScanPeriod(phone.app));

        manager.stopScan();
        phone.pump();
        // Stopping removes every ranged region, and starting brings back both.
        assertTrue(rangedRegionIds().isEmpty());
        manager.startScan();
        phone.pump();
        assertEquals(2, rangedRegionIds().size());

        assertTrue(manager.isBluetoothAvailable());
        shadowOf(phone.adapter).setEnabled(false);
        assertFalse(manager.isBluetoothAvailable());
        manager.enableBluetooth();
        // With Bluetooth off, enableBluetooth asks the system for it by starting the
        // request-enable activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.app).getNextStartedActivity().getAction());

        // In the background the scanner is unbound and its results come as broadcasts.
        shadowOf(phone.adapter).setEnabled(true);
        // API content must be on for ranged beacons to be broadcast to the app.
        manager.setAPIContentEnabled(true);
        manager.setForegroundMode(false);
        phone.pump();
        assertFalse(manager.isInForeground());
        phone.advertise(OUTLET, 7, 70, -70);
        phone.endScanCycle();
        phone.waitFor("beacons in the background", () -> !ranged.isEmpty());
        // 7/70 is in the OUTLET region, and its minor proves which beacon arrived.
        assertEquals(70, ranged.get(0).getMinor());
    }

    @Test
    public void rangedBeaconsReachTheApp() throws Exception {
        manager.setAPIContentEnabled(true);
        // The app's order: credentials, then the foreground, each of which registers the regions.
        start();
        manager.setForegroundMode(true);
        phone.pump();
        phone.advertise(SHOP, 100, 1, -59);
        // A UUID that is in no region: it must not reach the app, hence one ranged beacon.
        phone.advertise("0b0b0b0b-0000-4000-8000-000000000000", 1, 1, -59);
        phone.endScanCycle();

        phone.waitFor("beacons broadcast", () -> !ranged.isEmpty());
        assertEquals(1, ranged.size());
        assertEquals(SHOP, ranged.get(0).getProximityUuid());
        assertEquals(100, ranged.get(0).getMajor());
        assertEquals(1, ranged.get(0).getMinor());
    }

    private String storedCoupons() {
        // An empty string when nothing is stored yet, so contains() just fails.
        return phone.app.getSharedPreferences("com.welbezo.service.ContentManager", 0).getString("CouponsHashMap", "");
    }

    /** Two beacons with coupons are ranged near, then immediate: entry and near-to-immediate fire. */
    private void deliverCoupons() throws Exception {
        manager.setCouponEnabled(true);
        start();
        phone.advertise(SHOP, 100, 1, -59);
        phone.advertise(SHOP, 100, 2, -59);
        phone.endScanCycle();
        // Coupons are stored first; the check below shows none is delivered yet.
        phone.waitFor("coupons fetched", () -> storedCoupons().contains("\"id\":" + WEB));
        assertTrue(coupons.isEmpty());

        phone.advertise(SHOP, 100, 1, -50);
        phone.advertise(SHOP, 100, 2, -50);
        phone.endScanCycle();
        // Getting stronger, from -59 to -50, fires the trigger for each beacon, one coupon each.
        phone.waitFor("coupons delivered", () -> coupons.size() == 2);

        // A coupon reaches the app once, however often its trigger fires again.
        phone.advertise(SHOP, 100, 1, -59);
        phone.endScanCycle();
        phone.advertise(SHOP, 100, 1, -50);
        phone.endScanCycle();
        // The same near-then-immediate change again adds no coupon.
        assertEquals(2, coupons.size());
    }

    private Coupon coupon(long id) {
        for (Coupon coupon : coupons) {
            // A long comparison, so the int 501 and the WEB id both work.
            if (coupon.couponId == id) {
                return coupon;
            }
        }
        throw new AssertionError("No coupon " + id + " in " + coupons);
    }

    private List<String> metrics(String event) {
        List<String> found = new ArrayList<>();
        for (String body : phone.server.recorded("metrics")) {
            // Matches the quoted event field, so "sent" does not match another event name that
            // contains it.
            if (body.contains("\"event\":\"" + event + "\"")) {
                found.add(body);
            }
        }
        return found;
    }

    @Test
    public void triggeredCouponsReachTheAppAndShow() throws Exception {
        deliverCoupons();
        Coupon image = coupon(501);
        assertEquals("Welcome: 10% off", image.name);
        assertEquals(phone.server.url() + "/sdk/images/coupon501.png", image.image);
        assertEquals(phone.server.url() + "/sdk/pages/coupon502.html", coupon(WEB).couponURL);
        // Each delivered coupon is reported as sent, with the trigger that fired.
        phone.waitFor("sent reported", () -> metrics("sent").size() == 2);
        assertTrue(metrics("sent").toString(), metrics("sent").toString().contains("\"triggerid\":1"));

        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        WelbeZoApplication.startCouponDetailActivity(app, image);
        CouponDetailsActivity shown = Robolectric.buildActivity(CouponDetailsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Welcome: 10% off", shown.getActionBar().getTitle());
        // The content view's first child is the image for an image coupon and the WebView for a
        // web one.
        NetworkImageView imageView = (NetworkImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The image is fetched from the server, which the recorded GET confirms.
        phone.waitFor("image shown", () -> imageView.getDrawable() != null);
        assertTrue(phone.server.recorded("sdk").contains("GET /sdk/images/coupon501.png"));

        WelbeZoApplication.startCouponDetailActivity(app, coupon(WEB));
        CouponDetailsActivity page = Robolectric.buildActivity(CouponDetailsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(coupon(WEB).couponURL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void couponEventsReachTheServerAndAFailedOneIsResent() throws Exception {
        deliverCoupons();
        manager.markAsTapped(501);
        manager.markAsOpened(501);
        phone.waitFor("tapped and opened", () -> metrics("tapped").size() == 1 && metrics("opened").size() == 1);
        // minor [12] allows either beacon, whichever triggered coupon 501.
        assertTrue(metrics("tapped").get(0), metrics("tapped").get(0).matches(
                ".*\"couponId\":501,.*\"major\":100,\"minor\":[12],\"uuid\":\"" + SHOP + "\".*"));

        // The server is out of reach: the report is kept, and sent on the next start.
        phone.server.stop();
        EventsDb events = new EventsDb(phone.app);
        manager.markAsOpened(WEB);
        // With the server stopped the report fails, and it is kept in EventsDb.
        phone.waitFor("event kept", () -> events.getAllEvents().size() == 1);
        // A new server on new URLs, set through system properties before the SDK starts again.
        phone.startServer();
        manager.setForegroundMode(true);
        phone.waitFor("event log sent", () -> events.getAllEvents().isEmpty());
        // The first metrics body on the new server is the event log of kept events.
        String log = phone.server.recorded("metrics").get(0);
        assertTrue(log, log.startsWith("{\"eventLog\":[{\"couponId\":" + WEB + ",\"event\":\"opened\""));

        manager.deleteCoupon(501);
        phone.pump();
        assertFalse(storedCoupons().contains("\"id\":501"));
        // Only the deleted coupon leaves storage; the web one stays.
        assertTrue(storedCoupons().contains("\"id\":" + WEB));
    }

    @Test
    public void couponsKeptOrDeletedByTheAppAndRefusedCouponRequests() throws Exception {
        deliverCoupons();
        // The app keeps a coupon by Java serialization: read back, it still tells its expiry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before the bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(coupon(501));
        }
        Coupon kept = (Coupon) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(kept.getExpiresAsDate().after(new Date()));

        // Offline, the report of a coupon deleted meanwhile is kept.
        EventsDb events = new EventsDb(phone.app);
        manager.deleteCoupon(501);
        phone.server.stop();
        manager.markAsOpened(501);
        // The report of a coupon already deleted is still kept.
        phone.waitFor("event kept", () -> events.getAllEvents().size() == 1);

        // The server refuses these whatever the token: each is asked again once, with a new token
        // (and Volley sends each request twice on a 401).
        phone.startServer();
        phone.server.refused.addAll(Arrays.asList("metrics", "beacons/contents"));
        manager.markAsTapped(WEB);
        // The refused tap joins the kept report, giving two events.
        phone.waitFor("refused event kept", () -> events.getAllEvents().size() == 2);
        manager.setForegroundMode(true);
        phone.advertise(SHOP, 100, 3, -59);
        phone.endScanCycle();
        List<String> requests = phone.server.recorded("sdk");
        assertEquals(requests.toString(), 8, Collections.frequency(requests, "POST metrics"));
        // 100/3's contents request, asked twice with Volley sending each try twice, makes four
        // GETs.
        assertEquals(requests.toString(), 4, Collections.frequency(requests, "GET beacons/contents"));
        // Refused reports stay kept for a later try.
        assertEquals(2, events.getAllEvents().size());
    }

    @Test
    public void refusedAccountRequestsAreMadeOnceMoreAndTheStartFails() throws Exception {
        // Each is asked again once, with a new token; without UUIDs the start then fails.
        List<String> refused = Arrays.asList("GET uuids", "GET tags", "POST consumer/save-device-token");
        // The refused set holds paths, so the method and space are cut off.
        for (String request : refused) phone.server.refused.add(request.substring(request.indexOf(' ') + 1));
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        manager.sendDeviceToken("gcm-token-7", "bluemix-device-7");
        phone.pump();
        List<String> requests = phone.server.recorded("sdk");
        for (String request : refused) {
            assertEquals(requests.toString(), 4, Collections.frequency(requests, request));
        }
        // The start has ended, not stalled; with no UUIDs no region is ranged.
        assertFalse(phone.sdk().isInitGoing());
        assertTrue(rangedRegionIds().isEmpty());
    }

    @Test
    public void bluetoothOffEndsTheStartBeforeRanging() throws Exception {
        shadowOf(phone.adapter).setEnabled(false);
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        // The UUIDs are fetched, but with Bluetooth off the start ends before any region is
        // ranged.
        phone.waitFor("UUIDs", () -> phone.server.recorded("sdk").contains("GET uuids"));
        assertTrue(rangedRegionIds().isEmpty());
    }

    @Test
    public void tagsReachTheApp() throws Exception {
        manager.setTagEnabled(true);
        start();
        phone.waitFor("tags", () -> !tags.isEmpty());
        assertEquals(3, tags.size());
        assertEquals(3, tags.get(2).id);
        // The third tag has id 3 and name "Electronics", so the list keeps the server's order.
        assertEquals("Electronics", tags.get(2).name);
    }

    @Test
    public void wrongCredentialsGiveNoRangingAndTellTheApp() throws Exception {
        shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName())
                .applicationInfo.metaData.putString("secret", "guessed");
        manager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
        phone.waitFor("unauthorized", () -> !errors.isEmpty());

        // Each request whose token is refused tells the app (the SDK starts with two: tags, UUIDs).
        assertEquals("[" + WelbeZoApplication.ONYX_SERVER_ERROR + "]", new TreeSet<>(errors).toString());
        // With no token the UUID request is never made.
        assertFalse(phone.server.recorded("sdk").toString(), phone.server.recorded("sdk").contains("GET uuids"));
        assertTrue(rangedRegionIds().isEmpty());
    }
}
