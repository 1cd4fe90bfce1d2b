package com.welbezo.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoCouponListener;
import com.welbezo.WelbeZoManager;
import com.welbezo.WelbeZoSDKListener;
import com.welbezo.model.ILogger;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of WelbeZoManager interface.
 * This is a singleton class instantiated on the fly,
 * it may be used directly by custom solution still the suggested practice would be
 * to communicate through the exposed API
 *
 * @see WelbeZoManager
 *
 */
public class WelbeZoManagerImpl implements WelbeZoManager {

	public static final String TAG = "WelbeZoManagerImpl";

	/**
	 * Extra key under which every intent below carries one of the action codes that follow.
	 */
	public static final String EXTRA_ACTION = "extra_action";
	/**
	 * Action codes sent to SyviBex. Each must stay distinct, since one extra carries all
	 * of them. 0x03 is unused and 0x14 follows 0x13.
	 */
	public static final int IN_FOREGROUND = 0x01;
	public static final int FETCH_COUPONS = 0x02;
	public static final int IN_BACKGROUND = 0x04;
	public static final int USER_PROFILE = 0x05;
	public static final int LOGS = 0x06;
	public static final int COUPON_EVENT = 0x07;
	public static final int DELETE_COUPON = 0x08;
	public static final int BEACON_BUZZ = 0x09;
	public static final int BEACON_BUZZ_EXT = 0x14;
	public static final int START_SCAN = 0x0A;
	public static final int STOP_SCAN = 0x0B;
	public static final int LOCATION_TRACKING = 0x0C;
	public static final int RESTART_LOCATION_TRACKING = 0x0D;
	public static final int BACKGROUND_SCAN_PERIOD = 0x0E;
	public static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 0x0F;
	public static final int PUSH_DEVICE_TOKEN = 0x10;
	public static final int GEOFENCING = 0x11;
    public static final int SET_AUTHENTICATION_MODE = 0x12;
    public static final int SET_AUTHENTICATION_PIN = 0x13;

	/**
	 * Preference keys for the feature flags; each reads as false until set.
	 */
	public static final String KEY_COUPON_ENABLED = "coupon_mode";
	public static final String KEY_TAG_ENABLED = "tag_mode";
	public static final String KEY_API_ENABLED = "api_mode";
	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static WelbeZoManagerImpl sInstance = null;
	private Context mContext;
	private SharedPreferences mPreferences;
	private WelbeZoCouponListener mCouponListener;
	private WelbeZoSDKListener mAPIListener;
	private boolean mIsInForeground = false;
	private ILogger mLogger = null;

	/**
	 * Class constructor
	 *
	 * @param context application hosting this service
	 */
	private WelbeZoManagerImpl(Context context) {
		// Holds the application context rather than the caller's, so the singleton does not keep
		// an Activity alive.
		mContext = context.getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * This is a singleton class; the first call creates the instance, later calls
	 * return the existing one.
	 * This class itself will hold a reference to the application context of the param
	 * @param context The context is hosting the application
	 * @return Manager instance.
	 */
	public static WelbeZoManagerImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WelbeZoManagerImpl(context);
		}
		return sInstance;
	}

	/**
	 * Intent to notify the Onyx service that the app moved to foreground and the service
	 * needs to start to scan and process Bluetooth readings.
	 */
	protected void init() {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, IN_FOREGROUND);
		i.putExtra(WelbeZoApplication.SERVICE_SCANNER_REBIND, false);
		mContext.startService(i);
	}

	/**
	 * Check if Bluetooth LE is supported and enabled
	 *
	 * @return status
	 */
	@Override
	public boolean isBluetoothAvailable() {
		boolean bluetoothEnabled = false;
		final boolean hasBLEFeat = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (hasBLEFeat) {
			// Uses getSystemService to get a BluetoothManager instance
			BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			// BluetoothAdapter is given by the Bluetooth Manger
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device
			if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
				bluetoothEnabled = true;
			}
		}
		return bluetoothEnabled;
	}

	/**
	 * Will try to enable Bluetooth on the current device
	 */
	@Override
	public void enableBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an Activity.
		enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(enableBtIntent);
	}

	/**
	 * Intent to notify that you want to start a fetch by ibeacon task, this is used by
	 * Application that require a manual scan of existing beacons.
	 * @param iBeaconsList List of beacons to fetch coupons for
	 */
	@Override
	public void fetchCouponsForBeacons(List<IBeacon> iBeaconsList) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, FETCH_COUPONS);
		ArrayList<IBeacon> beacons = new ArrayList<IBeacon>();
		beacons.addAll(iBeaconsList);
		i.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS, beacons);
		mContext.startService(i);
	}

	@Override
	public void setLocationTrackingEnabled(Boolean enabled) {
		Log.v(TAG, "LOC Set location tracking enabled " + enabled);
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, LOCATION_TRACKING);
		i.putExtra(WelbeZoApplication.LOCATION_TRACKING_FLAG, enabled);
		mContext.startService(i);
	}

	@Override
	public void restartLocationTracking() {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, RESTART_LOCATION_TRACKING);
		mContext.startService(i);
	}

	@Override
	public void setBackgroundBetweenScanPeriod(long betweenscanperiod) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, BACKGROUND_BETWEEN_SCAN_PERIOD);
		i.putExtra(WelbeZoApplication.BACKGROUND_BETWEEN_SCAN_PERIOD, betweenscanperiod);
		mContext.startService(i);
	}

	@Override
	public void sendDeviceToken(String gcmDeviceId, String bluemixDeviceId) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, PUSH_DEVICE_TOKEN);
		i.putExtra(WelbeZoApplication.GCM_DEVICE_ID, gcmDeviceId);
		i.putExtra(WelbeZoApplication.BLUEMIX_DEVICE_ID, bluemixDeviceId);
		mContext.startService(i);
	}

	@Override
	public void enableGeofencing(boolean enable) {
		System.out.println("GEO Enable geofencing");
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, GEOFENCING);
		i.putExtra(WelbeZoApplication.GEOFENCING_ENABLE, enable);
		mContext.startService(i);
	}

	@Override
	public void setAuthenticationMode(AuthenticationMode mode, String pin) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, SET_AUTHENTICATION_MODE);
		i.putExtra(WelbeZoApplication.AUTHENTICATION_MODE, mode);
		i.putExtra(WelbeZoApplication.AUTHENTICATION_PIN, pin);
		mContext.startService(i);
	}

	/**
	 * Enabling coupon feature
	 *
	 * @param enable {@code true} to enable, {@code false} to disable
	 */
	@Override
	public void setCouponEnabled(boolean enable) {
		mPreferences.edit().putBoolean(KEY_COUPON_ENABLED, enable).apply();
	}

	/**
	 * Enabling tag feature
	 *
	 * @param enable {@code true} to enable, {@code false} to disable
	 */
	@Override
	public void setTagEnabled(boolean enable) {
		mPreferences.edit().putBoolean(KEY_TAG_ENABLED, enable).apply();
	}

	/**
	 * Disabling scan of all beacons and API processing
	 */
	@Override
	public void stopScan() {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, STOP_SCAN);
		mContext.startService(i);
	}

	/**
	 * Enabling scan of all beacons and API processing
	 */
	@Override
	public void startScan() {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, START_SCAN);
		mContext.startService(i);
	}

	/**
	 * Allow API content processing
	 *
	 * @param enable {@code true} to enable, {@code false} to disable API content processing
	 */
	@Override
	public void setAPIContentEnabled(boolean enable) {
		mPreferences.edit().putBoolean(KEY_API_ENABLED, enable).apply();
	}

	/**
	 * Sends a generic user profile to the service.
	 *
	 * @param profile
	 */
	@Override
	public void sendGenericUserProfile(String profile) {
		Log.v(TAG, "FCB send intent");
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, USER_PROFILE);
		i.putExtra(WelbeZoApplication.PROFILE_INFO, profile);
		mContext.startService(i);
	}

	/**
	 * Returns a value indicating enabled or disabled state
	 *
	 * @return Enabling status
	 */
	@Override
	public boolean isCouponEnabled() {
		return mPreferences.getBoolean(KEY_COUPON_ENABLED, false);
	}

	/**
	 * Returns a value indicating enabled or disabled state of API content processing.
	 *
	 * @return Enabling status
	 */
	@Override
	public boolean isAPIEnabled() {
		return mPreferences.getBoolean(KEY_API_ENABLED, false);
	}

	/**
	 * Returns a value indicating enabled or disabled state of the tag feature.
	 *
	 * @return Enabling status
	 */
	@Override
	public boolean isTagEnabled() {
		return mPreferences.getBoolean(KEY_TAG_ENABLED, false);
	}

	@Override
	public void setForegroundMode(boolean isInForeground) {
		if (!mIsInForeground && isInForeground) {
			init();
		} else if (mIsInForeground && !isInForeground) {
			Intent i = new Intent(mContext, SyviBex.class);
			i.putExtra(EXTRA_ACTION, IN_BACKGROUND);
			mContext.startService(i);
		}
		// Updated after the intent is sent, so the transition checks above compare against the
		// previous state.
		mIsInForeground = isInForeground;
	}

	@Override
	public boolean isInForeground() {
		return mIsInForeground;
	}

	@Override
	public void markAsTapped(long couponId) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, COUPON_EVENT);
		i.putExtra(WelbeZoApplication.COUPON_ID, couponId);
		i.putExtra(WelbeZoApplication.COUPON_EVENT_NAME, WelbeZoApplication.COUPON_EVENT_TYPE_TAPPED);
		mContext.startService(i);
	}

	@Override
	public void markAsOpened(long couponId) {
		Log.v(TAG, "CE ManagerImpl send intent" + " - coupon " + couponId + " event coupon_event_type_opened");
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, COUPON_EVENT);
		i.putExtra(WelbeZoApplication.COUPON_ID, couponId);
		i.putExtra(WelbeZoApplication.COUPON_EVENT_NAME, WelbeZoApplication.COUPON_EVENT_TYPE_OPENED);
		mContext.startService(i);
	}

	@Override
	public void buzz(IBeacon beacon) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, BEACON_BUZZ);
		i.putExtra(WelbeZoApplication.BEACON_ADDRESS, beacon.getBluetoothAddress());
		mContext.startService(i);
	}

	@Override
	public void buzz(IBeacon beacon, byte[] pattern) {
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, BEACON_BUZZ_EXT);
		i.putExtra(WelbeZoApplication.BEACON_ADDRESS, beacon.getBluetoothAddress());
		i.putExtra(WelbeZoApplication.BUZZ_PATTERN, pattern);
		mContext.startService(i);
	}


	@Override
	public void sendLogs(String logsSenderName) {
		Log.v(TAG, "LGS ManagerImpl Intent sent - > Logs");
		System.out.println("LGS Send logs. Send intent");
		Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, LOGS);
		i.putExtra(WelbeZoApplication.LOGS_SENDER_NAME, logsSenderName);
		mContext.startService(i);
	}

    @Override
    public void deleteCoupon(long couponId) {
        Log.v(TAG, "LGS ManagerImpl Intent delete coupon");
        Intent i = new Intent(mContext, SyviBex.class);
        i.putExtra(EXTRA_ACTION, DELETE_COUPON);
        i.putExtra(WelbeZoApplication.COUPON_ID, couponId);
        mContext.startService(i);
    }
}
