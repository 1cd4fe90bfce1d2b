package eu.cysanex.beacons;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import eu.cysanex.beacons.beaconsUtils.AcraUtils;

/**
 * The app: the SDK's setup and ACRA run through AcraUtils; analytics and its tracker are made on
 * first use.
 */
public class BaseApplication extends AcraUtils {

    /**
     * No tracking id is configured for the app; this one is a placeholder.
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    private GoogleAnalytics analytics;
    private Tracker tracker;

    public GoogleAnalytics analytics() {
        if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(this);
        }
        return analytics;
    }

    public Tracker tracker() {
        if (tracker == null) {
            tracker = analytics().newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
