/*
 * Turns a Play services geofencing intent into an app-internal broadcast. onHandleIntent runs on
 * the IntentService worker thread. It checks the event for errors, maps the transition code to a
 * word, and collects the request ids of the triggering geofences. It then sends one broadcast that
 * carries those ids as a JSON array.
 */
package com.welbezo.service.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Target of the geofences' PendingIntent: passes each transition on as the broadcast
 * &lt;package&gt;.geofence.transition.enter|exit|dwell with the JSON list of the geofence ids, which
 * LocationManager's receiver handles.
 */
public class GeofenceTransitionIntentService extends IntentService {

    private Logger mLog = Logger.getLogger("GeofenceTransitionIntentService");

    public GeofenceTransitionIntentService() {
        super("GeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // On an error, no broadcast is sent, so receivers never see a failed event.
        if (event.hasError()) {
            mLog.error("Geofencing error " + event.getErrorCode());
            return;
        }
        String transition;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = "exit";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = "dwell";
                break;
            // Any other transition code is only logged, and nothing is broadcast.
            default:
                mLog.error("Unknown geofence transition " + event.getGeofenceTransition());
                return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            ids.add(geofence.getRequestId());
        }
        // For example, an enter in package "a.b" gives the action "a.b.geofence.transition.enter".
        Intent broadcast = new Intent(getPackageName() + ".geofence.transition." + transition);
        // Restricting the broadcast to this package keeps other apps' receivers from getting it.
        broadcast.setPackage(getPackageName());
        // Geofences "g1" and "g2" become the string ["g1","g2"].
        broadcast.putExtra(Utilities.GEOFENCE_LIST, new Gson().toJson(ids));
        sendBroadcast(broadcast);
    }
}
