package com.welbezo;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.api.WelbeZoWebService;

/**
 * <p><b>This is the main class to access the WelbeZoManager implementation and other services</b>
 * <ul>
 * <li>Call {@link #getWelbeZoManager(Context)} to retrieve a reference to the used {@link WelbeZoManager} instance. This class is the central point to access all SDK functionalities.</li>
 * <li>
 * Call {@link #loadImageAsync(String, NetworkImageView)} to load an image in background.
 * </li>
 * <li>
 * Call {@link #startCouponDetailActivity(Context, Coupon)} to directly start the {@link CouponDetailsActivity}.
 * </li>
 * </ul>
 */
public abstract class WelbeZoApplication {

    // Preferences String
    public final static String PUSH_TYPE = "push_type";
    public final static String BUZZ_PATTERN = "buzz_pattern";
    public final static String PAYLOAD_TYPE = "tags_type";
    public final static String GCM_DEVICE_ID = "gcm_id";
    public final static String BLUEMIX_DEVICE_ID = "bluemix_device_id";
    public final static String TAG_TYPE = "tag_type";
    public final static String COUPON_TYPE = "coupon_type";
    public final static String COUPON_ID = "coupon_id";
    public final static String PROFILE_INFO = "profile_info";
    public final static String AUTHENTICATION_MODE = "authentication_mode";
    public final static String AUTHENTICATION_PIN = "authentication_pin";
    public final static String BEACON_ADDRESS = "beacon_address";
    public final static String BEACON_TYPE = "beacon_type";
    public final static String WEB_REQUEST_TYPE = "web_requests_type";
    public final static String LOG_MESSAGE = "log_message";
    public final static String REQUEST_UNAUTHORIZED = "request_unauthorized";
    public final static String SERVICE_SCANNER_REBIND = "service_scanner_rebind";
    public final static String LOCATION_TRACKING_FLAG = "location_tracking_flag";

    public final static String LOGS_SENDER_NAME = "logs_sender_name";
    public final static String LOGS_FILE_PATH = "logs_file_path";
    public final static String LOGS_FILE_NAME = "logs_file_name";

    public final static String COUPON_EVENT_TYPE_TAPPED = "coupon_event_type_tapped";
    public final static String COUPON_EVENT_TYPE_OPENED = "coupon_event_type_opened";
    public final static String COUPON_EVENT_TYPE_DELIVERED = "coupon_event_type_sent";
    public final static String COUPON_EVENT_NAME = "coupon_event_name";

    public final static String BACKGROUND_SCAN_RATE = "background_scan_rate";
    public final static String BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";

    // Location Consts
    public final static String GEOFENCING_ENABLE = "geofencing_enable";

    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_TAGS = "extra_tags";
    public static final String EXTRA_BEACONS = "extra_ibeacons";
    public static final String EXTRA_COUPONS = "extra_coupons";
    public static final String EXTRA_INFO = "extra_info";
    public static final String EXTRA_BLUEMIX = "extra_bluemix";
    
    public static final int BLE_NOT_AVAILABLE = -1;
    public static final int BLE_NOT_ENABLED = -2;
    public static final int BLE_SERVICE_NOT_INSTALLED = -3;
    public static final int INIT_NETWORK_UNREACHABLE = -4;
    public static final int NETWORK_IO = -5;
    public static final int ONYX_SERVER_ERROR = -6;
    
    /**
     * Returns a reference to the {@link WelbeZoManager} implementation.
     * @param context Application context.
     * @return Reference to the used {@link WelbeZoManager} instance.
     */
    public static WelbeZoManager getWelbeZoManager(Context context){
        return WelbeZoManagerImpl.getInstance(context);
    }
    
    /**
     * Loads an image with the given URL and sets it to the given {@link NetworkImageView} instance.
     * @param imageURL The URL of the image.
     * @param imageView Reference to the {@link NetworkImageView} instance where to display the image.
     */
    public static void loadImageAsync(String imageURL, NetworkImageView imageView){
        WelbeZoWebService.getInstance(imageView.getContext()).loadImage(imageURL, imageView);
    }
    
    /**
     * Starts the internal {@link CouponDetailsActivity} directly showing the given coupon.
     * @param context Application context.
     * @param omCoupon Coupon to display.
     */
    public static void startCouponDetailActivity(Context context, Coupon omCoupon){
        final Intent i = new Intent(context, CouponDetailsActivity.class);
        i.putExtra(CouponDetailsActivity.COUPON_OBJECT, (Parcelable) omCoupon);
        context.startActivity(i);
    }
}
