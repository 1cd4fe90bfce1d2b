package com.welbezo.model.server;

/**
 * Reply to a post of eventLog data to metrics or realtime.
 */
public class EventLogResponse {

    public Result eventLog;
}
