package com.syvibex.client;

/** No iBeacon scanner service can be reached. */
public class IBeaconServiceNotAvailableException extends Exception {
    public IBeaconServiceNotAvailableException(String message) {
        super(message);
    }
}
