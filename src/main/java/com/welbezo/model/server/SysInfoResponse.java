package com.welbezo.model.server;

/**
 * Reply to a post of SysInfo: the result at the top level.
 */
public class SysInfoResponse {

    public boolean result;
    public String msg;
}
