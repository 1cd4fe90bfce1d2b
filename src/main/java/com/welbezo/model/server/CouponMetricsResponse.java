package com.welbezo.model.server;

/**
 * Reply to a post of couponMetrics data to metrics or realtime.
 */
public class CouponMetricsResponse {

    public Result couponMetrics;
}
