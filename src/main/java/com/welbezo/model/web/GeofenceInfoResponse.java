package com.welbezo.model.web;

/**
 * Reply to a geofence enter post.
 */
public class GeofenceInfoResponse {

    public String status;
}
