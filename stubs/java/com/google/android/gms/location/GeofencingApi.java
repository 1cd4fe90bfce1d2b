/*
 * Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi (not served
 * here).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * The real interface's overloads taking a GeofencingRequest or a list of request ids are absent
 * from this stub.
 */
public interface GeofencingApi {

    PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
