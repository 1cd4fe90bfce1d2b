/*
 * Stores the background scan timing in the app's default SharedPreferences and decides which
 * client package may change the pause between background scans. The two getters read stored values
 * and fall back to the ServiceUtils defaults when nothing is stored.
 * setBackgroundBetweenScanPeriod reads both the stored owner package and the current period before
 * it decides whether to write. Each accepted write goes through saveBackgroundBetweenScanPeriod,
 * which stores the value together with the caller's package, so that package becomes the owner
 * checked on the next call.
 */
package com.syvibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvibex.utils.ServiceUtils;

public class IBeaconSettings {

    /**
     * Default returned for the owner key while no client has written yet; while it is returned,
     * the next write is accepted whatever its value.
     */
    private static final String NO_PACKAGE_NAME = "no_package";
    public static final String KEY_BACKGROUND_SCAN_PERIOD = "background_scan_period";
    public static final String KEY_BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";
    public static final String KEY_BACKGROUND_PACKAGE_NAME = "background_package_name";

    public static long getBackgroundScanPeriod(Context context) {
        // Prints the value on every read, including the fallback default.
        long value = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_BACKGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_SCAN_PERIOD);
        System.out.println("SCN Background scan period = " + value);
        return value;
    }

    public static long getBackgroundBetweenScanPeriod(Context context) {
        long value = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
        return value;
    }

    /**
     * We use package name to identify clients. If current package name is the same
     * with the package name from client, the setting coming from client will always be
     * accepted (if not below 5000 ms). While if the package name between clients are different,
     * then setting coming from other clients should be less to overwrite existed setting.
     *
     */
    public static void setBackgroundBetweenScanPeriod(Context context, long backgroundBetweenScanPeriod, String packageName) {
        System.out.println("SCN SET Background between scan period " + backgroundBetweenScanPeriod);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Both reads happen before any decision, so one call compares against one consistent owner
        // and period pair.
        String currentPackageName = preferences.getString(KEY_BACKGROUND_PACKAGE_NAME, NO_PACKAGE_NAME);
        long currentBetweenScanPeriod = preferences.getLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);

        // No owner yet: the first caller's value is saved with no lower bound, and its package
        // becomes the owner.
        if (currentPackageName.equals(NO_PACKAGE_NAME)) {
            saveBackgroundBetweenScanPeriod(preferences.edit(), backgroundBetweenScanPeriod,
                    packageName);
        } else {
            if (currentPackageName.equals(packageName)) {
                // The owner may raise or lower its own period, as long as the value is at least
                // 5000 ms. Example: the owner stored 10000; it sends 20000 and that is saved, then
                // sends 3000 and that is ignored.
                if (backgroundBetweenScanPeriod >= 5000L) {
                    saveBackgroundBetweenScanPeriod(preferences.edit(), backgroundBetweenScanPeriod,
                            packageName);
                }
            } else {
                // Another package may only shorten the period, never to below 5000 ms, and
                // ownership moves to it. Example: A owns 10000, B sends 6000, so 6000 is saved and
                // B becomes the owner; A then sends 8000, which is not below 6000, so it is
                // ignored.
                if (backgroundBetweenScanPeriod >= 5000L) {
                    if (backgroundBetweenScanPeriod < currentBetweenScanPeriod) {
                        saveBackgroundBetweenScanPeriod(preferences.edit(), backgroundBetweenScanPeriod, packageName);
                    }
                }
            }
        }
    }

    private static void saveBackgroundBetweenScanPeriod(SharedPreferences.Editor sharedPreferencesEditor, long backgroundBetweenScanPeriod, String packageName) {
        // The period and the owner package are written in one edit, so they never disagree after
        // the commit.
        sharedPreferencesEditor.putLong(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, backgroundBetweenScanPeriod);
        sharedPreferencesEditor.putString(KEY_BACKGROUND_PACKAGE_NAME, packageName);
        // commit writes to storage synchronously before returning.
        sharedPreferencesEditor.commit();
    }

    private static void saveBackgroundScanPeriod(SharedPreferences.Editor sharedPreferencesEditor, long backgroundScanPeriod, String packageName) {
        sharedPreferencesEditor.putLong(KEY_BACKGROUND_SCAN_PERIOD, backgroundScanPeriod);
        sharedPreferencesEditor.putString(KEY_BACKGROUND_PACKAGE_NAME, packageName);
        sharedPreferencesEditor.commit();
    }

}
