package com.welbezo.model.analytics;

/**
 * Body of the realtime post: the visit's id and the timing.
 */
public class RealtimeData {

    public String id;
    public RealtimeTiming timings;
}
