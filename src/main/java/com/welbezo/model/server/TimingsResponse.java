package com.welbezo.model.server;

/**
 * Reply to a post of timings data to metrics or realtime.
 */
public class TimingsResponse {

    public Result timings;
}
