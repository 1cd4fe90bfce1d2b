package com.welbezo.service.db;

/**
 * A coupon event kept in EventsDb until the server has it; sent in the eventLog post.
 */
public class EventEntity {

    private transient long dbid;
    private long couponId;
    private String event;
    private Integer major;
    private Integer minor;
    private String uuid;
    private Integer triggerid;

    public EventEntity(long dbid, long couponId, String event, Integer major, Integer minor, String uuid, Integer triggerid) {
        this.dbid = dbid;
        this.couponId = couponId;
        this.event = event;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.triggerid = triggerid;
    }

    public long getDbid() {
        return dbid;
    }
}
