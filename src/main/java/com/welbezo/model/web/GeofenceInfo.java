package com.welbezo.model.web;

/**
 * Posted when a geofence is entered.
 */
public class GeofenceInfo {

    public String id;
    public String installid;
    public String identifier;
}
