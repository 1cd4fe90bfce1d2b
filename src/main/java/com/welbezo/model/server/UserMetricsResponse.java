package com.welbezo.model.server;

/**
 * Reply to a post of userMetrics data to metrics or realtime.
 */
public class UserMetricsResponse {

    public Result userMetrics;
}
