package com.welbezo.model.web;

/**
 * A geofence of the account: its id, centre and radius in metres.
 */
public class OnyxGeofence {

    public long id;
    public double lat;
    public double lng;
    public float radius;
}
