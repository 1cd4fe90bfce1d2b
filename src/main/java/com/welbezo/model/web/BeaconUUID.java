package com.welbezo.model.web;

/**
 * A proximity UUID of the account.
 */
public class BeaconUUID {

    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
