/*
 * A single shared instance, made on first getInstance call, holds one listener that
 * setWelbeZoSDKListener can replace at any time. onReceive dispatches on the payload type extra.
 * Push setup is handled first and needs no listener. Beacon, coupon, tag and unauthorized
 * broadcasts reach the listener only when one is set.
 */
package eu.cysanex.beacons.beaconsUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.internal.IBMBluemixException;
import com.ibm.mobile.services.push.IBMPush;
import com.syvibex.IBeacon;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoSDKListener;
import com.welbezo.model.Tag;
import com.welbezo.model.web.BluemixApp;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.api.OnyxServerException;

import java.util.ArrayList;

/**
 * Receiver of the SDK's &lt;package&gt;.content broadcasts: hands the ranged beacons, coupons and
 * tags to the listener, and tells it when the server refused the app's credentials. The push app's
 * credentials go to the push client, listener or not.
 */
public class ContentReceiver extends BroadcastReceiver {

	/**
	 * Created lazily by getInstance; the registered receiver and the listener holder are meant to
	 * be this same object.
	 */
	private static ContentReceiver sInstance;

	private WelbeZoSDKListener mWelbeZoSDKListener;

	public static ContentReceiver getInstance() {
		if (sInstance == null) {
			sInstance = new ContentReceiver();
		}
		return sInstance;
	}

	public void setWelbeZoSDKListener(WelbeZoSDKListener welbeZoSDKListener) {
		mWelbeZoSDKListener = welbeZoSDKListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra(WelbeZoApplication.PAYLOAD_TYPE);
		// Comparing from the constant handles a missing type without a null check.
		if (WelbeZoApplication.PUSH_TYPE.equals(type)) {
			// The push app the server named: the push client registers this device with it.
			BluemixApp bluemixApp = (BluemixApp) intent.getSerializableExtra(WelbeZoApplication.EXTRA_BLUEMIX);
			if (bluemixApp != null) {
				try {
					// initialize must precede initializeService, since the push service uses the
					// app set up here. A failure is logged, and the device is then not registered.
					IBMBluemix.initialize(context.getApplicationContext(), bluemixApp.appId, bluemixApp.appSecret, bluemixApp.appRoute);
					IBMPush.initializeService().register();
				} catch (IBMBluemixException e) {
					Log.e("ContentReceiver", "Push app not usable: " + e.getMessage());
				}
			}
			return;
		}
		// Content that arrives before a listener is set is dropped, not queued.
		if (mWelbeZoSDKListener == null || type == null) {
			return;
		}
		if (type.equals(WelbeZoApplication.BEACON_TYPE)) {
			ArrayList<IBeacon> beacons = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS);
			// A broadcast without the list extra is ignored rather than passed on as null.
			if (beacons != null) {
				mWelbeZoSDKListener.didRangeBeaconsInRegion(beacons);
			}
		} else if (type.equals(WelbeZoApplication.COUPON_TYPE)) {
			ArrayList<Coupon> coupons = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_COUPONS);
			if (coupons != null) {
				mWelbeZoSDKListener.onCouponsReceived(coupons);
			}
		} else if (type.equals(WelbeZoApplication.TAG_TYPE)) {
			ArrayList<Tag> tags = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_TAGS);
			if (tags != null) {
				mWelbeZoSDKListener.onTagsReceived(tags);
			}
		} else if (type.equals(WelbeZoApplication.WEB_REQUEST_TYPE)
				&& WelbeZoApplication.REQUEST_UNAUTHORIZED.equals(intent.getStringExtra(WelbeZoApplication.EXTRA_INFO))) {
			mWelbeZoSDKListener.onError(WelbeZoApplication.ONYX_SERVER_ERROR,
					new OnyxServerException(WelbeZoApplication.REQUEST_UNAUTHORIZED));
		}
	}
}
