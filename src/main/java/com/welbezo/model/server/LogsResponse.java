package com.welbezo.model.server;

/**
 * Reply to a post of Logs: the result at the top level.
 */
public class LogsResponse {

    public boolean result;
    public String msg;
}
