package com.welbezo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.application.WelbeZoSDK;
import com.welbezo.interfaces.NetworkStateListener;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.receivers.NetworkStateReceiver;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.api.OnyxServerException;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.location.LocationManager;
import com.welbezo.service.logs.LogsManager;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.BleNotAvailableException;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.IBeaconServiceNotAvailableException;
import com.syvibex.client.RangeListener;
import com.syvibex.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Main service of the SDK.
 * <p>
 * It ranges the beacons of the account's proximity UUIDs, forwards them to the content, analytics
 * and location managers and broadcasts them to the app.</p> It also registers the receivers for the
 * network changes and the geofence events.
 *
 */
public class SyviBex extends Service implements RangeListener,
        Response.ErrorListener, NetworkStateListener {

    /**
     * Tag used for logging.
     */
    private static final String TAG = "SyviBex";

    /**
     * Manager of the coupons and the tag triggers.
     */
    private ContentManager mContentManager;

    /**
     * Flag for an ongoing initialization.
     */
    private boolean mIsInitGoing = false;
    /**
     * Manager of the applications Network state;
     */
    private NetworkStateReceiver mNetworkStateReceiver;
    /**
     * The IBeaconManager instance.
     */
    private IBeaconManager mIBeaconManager;
    /**
     * Instance of Onyx Beacon web service.
     */
    private WelbeZoWebService mOnyxWebService;
    /**
     * Log4j Logger
     */
    private Logger mLog = Logger.getLogger("SyviBex");
    /**
     * Stores the information for the beacons that the device found. After each beacon found the
     * information there is updated with the last seen time.
     */
    private Map<IBeacon, IBeaconInfo> mBeaconMap = new HashMap<IBeacon, IBeaconInfo>();

    /**
     * Json factory.
     */
    private Gson gson = new Gson();


    /**
     * Property determines if the {@link SyviBex} is running.
     */
    private static boolean sIsRunning = false;

    /**
     * Time slots, in seconds, to check if beacons have timed out.
     */

    private long lastBeaconsCheck = new Date().getTime();
    private final int BEACONS_CHECK_INTERVAL = 30;
    private final int BEACON_UNSEEN_PERIOD = 10;

    private RegionsListener regionsListener = new RegionsListener() {
        @Override
        public void onExitRegion(Region region) {
            mLog.info("Exit region " + region.getUniqueId());
            System.out.println("REX Exit region");
            mAnalyticsManager.sendVisitData(region);
        }

        @Override
        public void onEnterRegion(Region region) {
            System.out.println("REX Enter region");
            mLog.info("Enter region " + region.getUniqueId());
        }

        @Override
        public void onEnterTag(int id) {
            mLog.info("Enter tag zone " + id);
            mContentManager.entryTriggerForTag(id);
        }

        @Override
        public void onExitTag(int id) {
            mLog.info("Exit tag zone " + id);
            mContentManager.exitTriggerForTag(id);
        }
    };
    /**
     * Instance of Region Monitor class.
     */
    private RegionsMonitor mRegionsMonitor;
    /**
     * Managers
     */
    private WelbeZoManagerImpl mWelbeZoManager;
    private AnalyticsManager mAnalyticsManager;
    private BleManager mBleManager;
    private LocationManager mLocationManager;
    private AccountManager mAccountManager;
    private LogsManager mLogsManager;

    private boolean isReceiverRegistered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<IBeacon> beacons = intent.getParcelableArrayListExtra(ServiceUtils.EXTRA_IBEACONS);
            Region region = intent.getParcelableExtra(ServiceUtils.EXTRA_REGION);

            if (beacons != null) {
                onBeaconsRangedInRegion(beacons, region);
            }
        }
    };

    public SyviBex() {
        super();
    }


    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("XS Main service constructor");
        mLog.info(TAG + " onCreate");
        sIsRunning = true;

        mIBeaconManager = IBeaconApplication.getIBeaconManager(getApplicationContext());
        mOnyxWebService = WelbeZoWebService.getInstance(this);
        mRegionsMonitor = RegionsMonitor.getInstance(regionsListener, this);


        // Managers
        mWelbeZoManager = WelbeZoManagerImpl.getInstance(this);
        mAnalyticsManager = AnalyticsManager.getInstance(this, mOnyxWebService);
        mBleManager = BleManager.getInstance(this, mOnyxWebService);
        mLocationManager = LocationManager.getInstance(this, mOnyxWebService, this);
        mAccountManager = AccountManager.getInstance(mRegionsMonitor, this, mOnyxWebService, mWelbeZoManager);
        mContentManager = ContentManager.getInstance(this, mAnalyticsManager, mOnyxWebService, mAccountManager, mBleManager);
        mLogsManager = LogsManager.getInstance(this, mOnyxWebService);

        // Receives the network changes.
        mNetworkStateReceiver = NetworkStateReceiver.getInstance(this);
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".geofence.transition.enter");
        intentFilter.addAction(getPackageName() + ".geofence.transition.exit");
        intentFilter.addAction(getPackageName() + ".geofence.transition.dwell");
        registerReceiver(mLocationManager.getGeofenceEventsReceiver(), intentFilter); //NOTE, this receiver is loaded even if the project is not using geofencing
    }


    /**
     * Called by the system when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLog.info(TAG + " onDestroy");
        System.out.println("XS SDK Service is destroyed.");
        sIsRunning = false;
        mIBeaconManager.removeRangeListener(this);
        mIBeaconManager.unBind(this);
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(mLocationManager.getGeofenceEventsReceiver());
        // Cancel all pending requests.
        mOnyxWebService.cancelAllRequests();
        if (isBeaconReceiverRegistered()) {
            unregisterReceiver(getBeaconReceiver());
        }
    }

    /**
     * Service method called everytime the service is called with the startService() method.
     *
     * @param intent  The received intent. If this intent is equal to null, means that the service
     *                was started by the system when it killed the app.
     * @param flags   0 if the service was started by a regular call.
     * @param startId the start id that should be used with the stopSelfID method.
     * @see #stopSelf(int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("CD OnStartCommand with flags " + flags + " intent " + intent);

        if (intent == null) {
            initializeSDK();
        } else {
            mLog.info(TAG + " onStartCommand " + intent.getExtras());

            if (intent.hasExtra(WelbeZoManagerImpl.EXTRA_ACTION)) {
                int action = intent.getIntExtra(WelbeZoManagerImpl.EXTRA_ACTION, 0);
                // Beacons for the metrics.
                ArrayList<IBeacon> iBeaconList = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS);


                switch (action) {

                    // Init in foreground.
                    case WelbeZoManagerImpl.IN_FOREGROUND:

                        boolean rebindFlag = intent.getBooleanExtra(WelbeZoApplication.SERVICE_SCANNER_REBIND, false);

                        System.out.println("PSX Init IN_FOREGROUND with rebindScanner flag " + rebindFlag);

                        mAccountManager.setRebindScanner(rebindFlag);

                        initializeSDK();
                        break;

                    // Go in background.
                    case WelbeZoManagerImpl.IN_BACKGROUND:
                        System.out.println("SCN OnyxService go in background");
                        mContentManager.checkForCouponMetrics();

                        mIBeaconManager.unBind(this);
                        setBeaconReceiver(true);
                        String actionName = getApplicationContext().getPackageName() + ".ibeacons";
                        registerReceiver(getBeaconReceiver(), new IntentFilter(actionName));
                        break;

                    // Authentication mode and pin.
                    case WelbeZoManagerImpl.SET_AUTHENTICATION_MODE:

                        AuthenticationMode mode = (AuthenticationMode) intent.getSerializableExtra(WelbeZoApplication.AUTHENTICATION_MODE);
                        String pin = intent.getStringExtra(WelbeZoApplication.AUTHENTICATION_PIN);
                        if (mode == AuthenticationMode.PIN_BASED || mode == AuthenticationMode.CLIENT_SECRET_BASED)
                            mOnyxWebService.setAuthenticationMode(mode, pin);
                        initializeSDK();
                        break;

                    // Profile info.
                    case WelbeZoManagerImpl.USER_PROFILE:
                        String profileInfo = intent.getStringExtra(WelbeZoApplication.PROFILE_INFO);
                        mAccountManager.sendGenericUserProfile(profileInfo);
                        break;

                    // Register for push.
                    case WelbeZoManagerImpl.PUSH_DEVICE_TOKEN:
                        String gcmid = intent.getStringExtra(WelbeZoApplication.GCM_DEVICE_ID);
                        String deviceID = intent.getStringExtra(WelbeZoApplication.BLUEMIX_DEVICE_ID);
                        mAccountManager.sendPushDeviceId(gcmid, deviceID);
                        break;

                    // Send logs.
                    case WelbeZoManagerImpl.LOGS:
                        if (flags != START_FLAG_REDELIVERY) {
                            String clientName = intent.getStringExtra(WelbeZoApplication.LOGS_SENDER_NAME);
                            Log.v(TAG, "LGS ONXService Log path " + WelbeZoSDK.absolutePath + " filename " + WelbeZoSDK.fileName);
                            System.out.println("LGS Send logs, received intent in OnyxService");
                            mLogsManager.sendLogs(WelbeZoSDK.absolutePath, WelbeZoSDK.fileName, clientName);
                        }
                        break;

                    // Content list.
                    case WelbeZoManagerImpl.FETCH_COUPONS:
                        mContentManager.fetchCoupons(iBeaconList);
                        break;

                    // Register for proximity UUIDs.
                    case WelbeZoManagerImpl.START_SCAN:
                        registerProximityUUDIDs(false);
                        break;

                    // Unregister for proximity UUIDs.
                    case WelbeZoManagerImpl.STOP_SCAN:
                        unregisterProximityUUIDs();
                        break;

                    // Beacon buzz.
                    case WelbeZoManagerImpl.BEACON_BUZZ:
                        String beaconAddress = intent.getStringExtra(WelbeZoApplication.BEACON_ADDRESS);
                        IBeacon beaconToBuzz = findBeaconByAddress(beaconAddress);
                        if (beaconToBuzz != null) {
                            mBleManager.makeBeaconBuzz(beaconToBuzz);
                        }
                        break;

                    // Beacon buzz with a pattern.
                    case WelbeZoManagerImpl.BEACON_BUZZ_EXT:
                        beaconAddress = intent.getStringExtra(WelbeZoApplication.BEACON_ADDRESS);
                        beaconToBuzz = findBeaconByAddress(beaconAddress);
                        byte[] pattern = intent.getByteArrayExtra(WelbeZoApplication.BUZZ_PATTERN);
                        if (beaconToBuzz != null) {
                            mBleManager.makeBeaconBuzz(beaconToBuzz, pattern);
                        }
                        break;

                    // Coupon event.
                    case WelbeZoManagerImpl.COUPON_EVENT:
                        long couponId = intent.getLongExtra(WelbeZoApplication.COUPON_ID, -1);
                        String event = intent.getStringExtra(WelbeZoApplication.COUPON_EVENT_NAME);
                        IBeacon nearbyIBeacon = findNearbyBeacon();
                        IBeaconInfo nearbyBeaconInfo = (nearbyIBeacon == null) ? null : mBeaconMap.get(nearbyIBeacon);
                        mContentManager.processCouponEvent(couponId, event, -1, nearbyIBeacon, nearbyBeaconInfo);
                        break;

                    // Coupon delete.
                    case WelbeZoManagerImpl.DELETE_COUPON:
                        System.out.println("CD coupon delete command flag " + flags);
                        long coupon_id = intent.getLongExtra(WelbeZoApplication.COUPON_ID, -1);
                        mContentManager.deleteCoupon(coupon_id);
                        break;

                    // Location tracking.
                    case WelbeZoManagerImpl.LOCATION_TRACKING:
                        Boolean isLocationTracking = intent.getBooleanExtra(WelbeZoApplication.LOCATION_TRACKING_FLAG, false);
                        mLocationManager.setLocationTrackingEnabled(isLocationTracking);
                        break;

                    // Geofencing.
                    case WelbeZoManagerImpl.GEOFENCING:
                        System.out.println("GEO Geofencing in OnyxService");
                        Boolean isGeofencing = intent.getBooleanExtra(WelbeZoApplication.GEOFENCING_ENABLE, false);
                        mLocationManager.setGeofencingEnabled(isGeofencing);
                        break;

                    // Clear history data.
                    case WelbeZoManagerImpl.RESTART_LOCATION_TRACKING:
                        mLocationManager.clearAllData();
                        break;

                    // Background scan period.
                    case WelbeZoManagerImpl.BACKGROUND_BETWEEN_SCAN_PERIOD:
                        long period = intent.getLongExtra(WelbeZoApplication.BACKGROUND_BETWEEN_SCAN_PERIOD, 5000);
                        mIBeaconManager.setBackgroundBetweenScanPeriod(period);
                        break;

                }
            }
        }

        return START_STICKY;
    }


    /**
     * Starts the SDK.
     */
    private void initializeSDK() {
        System.out.println("STP Initialize SDK");

        mAccountManager.getTags();
        mAccountManager.getProximityUUDIDs();
        mContentManager.checkForCouponMetrics();
    }


    // Finds a detected beacon by its bluetooth address.
    private IBeacon findBeaconByAddress(String address) {
        Iterator<Map.Entry<IBeacon, IBeaconInfo>> it = mBeaconMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IBeacon, IBeaconInfo> mapEntry = it.next();
            IBeacon beacon = mapEntry.getKey();
            if (beacon.getBluetoothAddress().equals(address)) {
                return beacon;
            }
        }
        return null;
    }

    // Picks a nearby beacon for a coupon event.
    private IBeacon findNearbyBeacon() {
        IBeacon nearbyBeacon = null;
        IBeaconInfo nearbyBeaconInfo = null;
        Iterator<Map.Entry<IBeacon, IBeaconInfo>> it = mBeaconMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IBeacon, IBeaconInfo> mapEntry = it.next();
            IBeacon beacon = mapEntry.getKey();
            IBeaconInfo beaconInfo = mapEntry.getValue();
            if (nearbyBeacon == null) {
                nearbyBeacon = beacon;
                nearbyBeaconInfo = beaconInfo;
            } else if (beacon.getProximity() < nearbyBeacon.getProximity()
                    && new Date(beaconInfo.getLastSeenTime()).compareTo(new Date(nearbyBeaconInfo.getLastSeenTime())) > 0) {
                nearbyBeacon = beacon;
                nearbyBeaconInfo = beaconInfo;
            }
        }
        return nearbyBeacon;
    }

    /**
     * Restarts the foreground scanning.
     */
    public void registerProximityUUDIDs(boolean rebindScanner) {

        System.out.println("PSX Rebind = " + rebindScanner + " Register proximity UUIDs " + gson.toJson(mAccountManager.getProximityUUIDList()));

        mIBeaconManager.addRangeListener(this);
        mIBeaconManager.bind(this, rebindScanner);
        try {
            for (Region region : mIBeaconManager.getRangedRegions()) {
                mIBeaconManager.stopRangingBeaconsInRegion(region);
            }
            for (BeaconUUID proximityUUID : mAccountManager.getProximityUUIDList()) {
                Region region = new Region(proximityUUID.getUuid(), proximityUUID.getUuid(), null, null);
                mIBeaconManager.startRangingBeaconsInRegion(region);
            }
        } catch (Exception e) {
            mLog.error("Exception " + e.getMessage() + " in registerProximityUUDIDs");
        }
    }

    /**
     * Stops the Events listening to regions.
     */
    public void unregisterProximityUUIDs() {
        for (Region region : mIBeaconManager.getRangedRegions()) {
            mIBeaconManager.stopRangingBeaconsInRegion(region);
        }
        mIBeaconManager.removeRangeListener(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Exception exception;
        // Check if the exception contains a json response.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            exception = new OnyxServerException(new String(error.networkResponse.data));
        } else {
            exception = error;
        }
        onError(WelbeZoApplication.NETWORK_IO, exception);
    }

    /**
     * Checks if the {@link SyviBex} is running.
     *
     * @return True if the service is running, false otherwise.
     */
    public static boolean isServiceRunning() {
        return sIsRunning;
    }

    /**
     * Manage the errors.
     * <p/>
     * This method can be overridden to receive the errors.
     *
     * @param errorCode The error code.
     * @param error     The info of the error.
     */
    public void onError(int errorCode, Exception error) {
    }

    /**
     * Handles the beacons ranged in a region: updates the region activity, the detected beacons,
     * the content and the analytics.
     *
     * @param iBeacons The beacons detected.
     * @param region   The signature of the region and its indentifier.
     */
    @Override
    public void onBeaconsRangedInRegion(List<IBeacon> iBeacons, Region region) {
        long currentTime = 0;
        System.out.println("Beacons received " + iBeacons.size());
        if (iBeacons.size() == 0) {
            mLog.warn("No beacons found nearby. If this continues to happen, probably the bluetooth stack crashed and a restart is needed.");
        }

        mRegionsMonitor.updateRegionActivity(region, iBeacons);
        currentTime = new Date().getTime();


        if (iBeacons.size() > 0) {

            Log.v(TAG, "BCN Receive " + iBeacons.size());
            // Update the beacon timings for the region.
            mAnalyticsManager.updateBeaconsTimingsForRegion(region, iBeacons);
            // Update the location tracking to this location.
            mLocationManager.lastSeenBeacons(iBeacons, region);

            // Beacons list for the coupons request.
            ArrayList<IBeacon> couponBeaconsList = new ArrayList<IBeacon>();
            for (IBeacon iBeacon : iBeacons) {

                if (getBeaconMap().get(iBeacon) == null) {
                    mLog.info("Beacon " + iBeacon.getMajor() + "/" + iBeacon.getMinor());

                    IBeaconInfo iBeaconInfo = new IBeaconInfo(region, currentTime);
                    iBeaconInfo.setCurrentProximity(iBeacon.getProximity());
                    iBeaconInfo.setBeacon(iBeacon);
                    getBeaconMap().put(iBeacon, iBeaconInfo);
                    couponBeaconsList.add((IBeacon) iBeacon.clone());
                    if (iBeacon.getMajor() == 212 && iBeacon.getMinor() == 65332) {

                    }
                    mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);
                } else {

                    IBeaconInfo iBeaconInfo = getBeaconMap().get(iBeacon);
                    iBeaconInfo.setLastSeenTime(currentTime);

                    iBeaconInfo.setLastProximity(iBeaconInfo.getCurrentProximity());
                    iBeaconInfo.setCurrentProximity(iBeacon.getProximity());

                    long time_interval = currentTime - iBeaconInfo.getLastContentRequestedTime();
                    if (time_interval >= iBeaconInfo.getDelay() * 1000) {
                        couponBeaconsList.add((IBeacon) iBeacon.clone());
                        iBeaconInfo.setLastContentRequestedTime(currentTime);
                    }

                    if (iBeaconInfo.getLastProximity() != iBeaconInfo.getCurrentProximity()) {

                        if (iBeacon.getMajor() == 212 && iBeacon.getMinor() == 65332) {

                        }
                        mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);
                        if (iBeaconInfo.isRealtime()) {
                            mAnalyticsManager.sendRealTimeDataForBeacon(iBeacon, region);
                        }
                    }
                    if (iBeacon.getMajor() == 212 && iBeacon.getMinor() == 65332) {

                    }
                    mContentManager.onBeaconDetected(iBeacon, iBeaconInfo);
                }
            }

            mLog.info("Enabled coupon " + mWelbeZoManager.isCouponEnabled() + " .Retrieve coupons for " + couponBeaconsList.size() + " beacons.");
            // Retrieve the coupons for the list of beacons.
            if (mWelbeZoManager.isCouponEnabled())
                mContentManager.fetchCoupons(couponBeaconsList);

            mLog.info("Enabled beacon " + mWelbeZoManager.isAPIEnabled() + " .Retrieve " + couponBeaconsList.size() + " beacons . Send to " + getPackageName() + ".content");
            // Send the beacons to the content receiver.
            if (mWelbeZoManager.isAPIEnabled()) {
                Intent intent = new Intent(getPackageName() + ".content");
                intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.BEACON_TYPE);
                intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS, (ArrayList<? extends Parcelable>) iBeacons);
                sendBroadcast(intent);
            }
        }
        if (currentTime - lastBeaconsCheck > BEACONS_CHECK_INTERVAL * 1000) {
            checkForUnseenBeacons();
            lastBeaconsCheck = currentTime;
        }
    }

    /**
     * Removes the beacons that have not been seen for longer than {@link #BEACON_UNSEEN_PERIOD}
     * seconds, notifying the content manager that they are out of range.
     */
    public void checkForUnseenBeacons() {
        // Iterates over all the beacons detected until now and check if any of
        // them has been unseen.
        Iterator<Map.Entry<IBeacon, IBeaconInfo>> it = mBeaconMap.entrySet().iterator();
        long currentTime = new Date().getTime();
        while (it.hasNext()) {
            Map.Entry<IBeacon, IBeaconInfo> mapEntry = it.next();
            IBeacon beacon = mapEntry.getKey();
            IBeaconInfo beaconInfo = mapEntry.getValue();
            // Last scan of the beacon.
            long lastSeenTime = beaconInfo.getLastSeenTime();
            // Check if the beacon has been seen during the specified time.
            long lapsedTime = currentTime - lastSeenTime;
            if (lapsedTime > BEACON_UNSEEN_PERIOD * 1000) {
                mContentManager.onBeaconUnseen(beacon, beaconInfo);
                // When it lapsed that period of time we need to remove from beaconlist.
                it.remove();
            }
        }
    }

    /**
     * It returns the beaconInfo information of an specific beacon.
     *
     * @param major The major identifier for this beacon.
     * @param minor The minor identifier for this beacon.
     * @return The beacon information if the beacon is nearby, null if the beacon is not.
     */
    public IBeaconInfo getBeaconInfo(int major, int minor) {
        IBeacon beaconDetected = null;
        for (IBeacon beacon : getBeaconMap().keySet()) {
            if (beacon.getMajor() == major && beacon.getMinor() == minor) {
                beaconDetected = beacon;
            }
        }
        return (beaconDetected == null) ? null : getBeaconMap().get(beaconDetected);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Getter of {@link #mBeaconMap}.
     *
     * @return Hash map with the beacons detected nearby.
     */
    public Map<IBeacon, IBeaconInfo> getBeaconMap() {
        return mBeaconMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNetworkConnected() {
        mLog.info("Network connected.");
        mLocationManager.sendStoredLocationInformation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNetworkDisconnected() {
        mLog.info("Network disconnected.");
    }

    public boolean isBeaconReceiverRegistered() {
        return isReceiverRegistered;
    }

    public void setBeaconReceiver(boolean flag) {
        this.isReceiverRegistered = flag;
    }

    public BroadcastReceiver getBeaconReceiver() {
        return receiver;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void setScannerForegroundMode(boolean isForegroundMode) {
        mWelbeZoManager.setForegroundMode(isForegroundMode);
    }

    public boolean checkBleAndCloseIfNeeded() {
        boolean isWrong=false;
        try {
            // Checks if the bluetooth is switched on.
            if (mIBeaconManager.isBluetoothAvailable()) {
                return isWrong;
            }
            onError(WelbeZoApplication.BLE_NOT_ENABLED, new BleNotAvailableException("Bluetooth is turned off."));

            stopSelf();
            setScannerForegroundMode(false);
            isWrong = true;
        } catch (Exception e) {
            // Error during the bluetooth off check.
            onError(WelbeZoApplication.BLE_NOT_AVAILABLE, e);

            stopSelf();
            setScannerForegroundMode(false);
            isWrong = true;
        }
        if(!mIBeaconManager.isIBeaconServiceAvailable()) {
            onError(WelbeZoApplication.BLE_NOT_AVAILABLE,
                    new IBeaconServiceNotAvailableException(
                            "IBeaconService application is not available. It must be installed in order to receive iBeacon scans."));

            stopSelf();
            setScannerForegroundMode(false);
            isWrong = true;
        }
        return isWrong;
    }

    public boolean isInitGoing() {
        return mIsInitGoing;
    }

    public void setIsInitGoing(boolean flag) {
        mIsInitGoing = flag;
    }
}
