package com.syvibex.client;

/** The device has no Bluetooth LE. */
public class BleNotAvailableException extends Exception {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
