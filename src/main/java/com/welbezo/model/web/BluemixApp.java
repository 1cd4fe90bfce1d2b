package com.welbezo.model.web;

import java.io.Serializable;

/**
 * The push app's credentials the server gives with the device token reply.
 */
public class BluemixApp implements Serializable {

    public String appId;
    public String appSecret;
    public String appRoute;
}
