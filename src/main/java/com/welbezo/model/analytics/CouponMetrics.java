package com.welbezo.model.analytics;

/**
 * A coupon event (sent, opened, tapped) reported to the server, with the beacon it happened at
 * or the trigger that sent the coupon.
 */
public class CouponMetrics {

    private long couponId;
    private String event;
    private Integer major;
    private Integer minor;
    private String uuid;
    private Integer triggerid;

    public CouponMetrics(long couponId, String event, int major, int minor, String uuid) {
        this.couponId = couponId;
        this.event = event;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
    }

    public CouponMetrics(long couponId, String event) {
        this.couponId = couponId;
        this.event = event;
    }

    public long getCouponId() {
        return couponId;
    }

    public String getEvent() {
        return event;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getTriggerid() {
        return triggerid;
    }

    public void setTriggerid(int triggerid) {
        this.triggerid = triggerid;
    }
}
