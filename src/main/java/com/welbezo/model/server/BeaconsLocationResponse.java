package com.welbezo.model.server;

/**
 * Reply to a post of BeaconsLocation: the result at the top level.
 */
public class BeaconsLocationResponse {

    public boolean result;
    public String msg;
}
