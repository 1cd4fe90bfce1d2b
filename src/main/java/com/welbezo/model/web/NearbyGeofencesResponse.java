package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * Reply of the nearby geofences query.
 */
public class NearbyGeofencesResponse {

    public String status;
    public ArrayList<OnyxGeofence> regions;
}
