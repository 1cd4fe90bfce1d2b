package com.welbezo.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.application.WelbeZoSDK;
import com.welbezo.model.web.GeofenceInfo;

import java.util.UUID;

/**
 * Helpers of the SDK: the install id and the geofence data.
 */
public class Utilities {

    /**
     * Extra key of the JSON array of the geofence request ids in a geofence transition broadcast.
     */
    public static final String GEOFENCE_LIST = "geofence_list";

    private static final String PREFS = "com.welbezo.utilities";
    private static final String KEY_INSTALL_ID = "install_id";

    /**
     * A random id made on the first call and kept for the install.
     */
    public static synchronized String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    /**
     * The data posted when a geofence is entered: its id and this install's id.
     */
    public static GeofenceInfo getGeofenceInfo(String geofenceId) {
        GeofenceInfo info = new GeofenceInfo();
        info.id = geofenceId;
        info.installid = WelbeZoSDK.context == null ? null : getUniqueId(WelbeZoSDK.context);
        info.identifier = WelbeZoSDK.context == null ? null : WelbeZoSDK.context.getPackageName();
        return info;
    }
}
