/*
 * Stand-in for the IBM push SDK class IBMPush (no registry serves it): registers this device with
 * the push server of the app IBMBluemix was initialized for, through IBMPushInvoker, and keeps that
 * app's credentials so the alarm can register again after a reboot. The device token stands in for
 * the GCM registration id (no GCM client here): a UUID made once and kept.
 */
package com.ibm.mobile.services.push;

import android.content.Context;
import android.content.SharedPreferences;

import bolts.Task;

import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMCurrentDeviceImpl;
import com.ibm.mobile.services.core.service.IBMBluemixService;
import com.ibm.mobile.services.push.internal.IBMPushInvoker;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IBMPush implements IBMBluemixService {

    public static final String PREFERENCES = "IBMPush";
    public static final String APPLICATION_ID = "applicationId";
    public static final String APPLICATION_SECRET = "applicationSecret";
    public static final String APPLICATION_ROUTE = "applicationRoute";
    private static final String TOKEN = "token";

    private static IBMPush instance;

    private IBMPush() {
    }

    public static synchronized IBMPush initializeService() {
        if (instance == null) {
            instance = new IBMPush();
        }
        return instance;
    }

    public static IBMBluemixService getService() {
        return initializeService();
    }

    public String getName() {
        return "IBMPush";
    }

    public String getVersion() {
        return "1.0";
    }

    public boolean shouldRewriteDomain() {
        return true;
    }

    /** Registers this device for push messages; the task's result is the server's record of it. */
    public Task<JSONObject> register() {
        IBMBluemixConfig config = IBMBluemixConfig.getInstance();
        SharedPreferences prefs = config.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, UUID.randomUUID().toString());
        prefs.edit().putString(TOKEN, token).putString(APPLICATION_ID, config.getApplicationId())
                .putString(APPLICATION_SECRET, config.getApplicationSecret())
                .putString(APPLICATION_ROUTE, config.getBaaSUrl()).apply();
        JSONObject device = new JSONObject();
        try {
            device.put("deviceId", ((IBMCurrentDeviceImpl) config.getCurrentDevice()).getHardwareId());
            device.put("platform", "G");
            device.put("token", token);
        } catch (JSONException e) {
            return Task.forError(e);
        }
        return IBMPushInvoker.newInstance().setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST)
                .setResourcePath("imfpush/v1/apps/" + config.getApplicationId() + "/devices")
                .addHeaders().setContent(device).execute();
    }
}
