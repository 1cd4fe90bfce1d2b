package com.welbezo.model.web;

/**
 * Reply of the device token post: the status and the push app's credentials.
 */
public class DeviceTokenResponse {

    public String status;
    public BluemixApp bluemix_app;
}
