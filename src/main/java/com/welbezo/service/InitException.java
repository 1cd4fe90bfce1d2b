package com.welbezo.service;

/**
 * The SDK could not start: no proximity UUIDs from the server and none cached.
 */
public class InitException extends Exception {

    public InitException() {
        super("SDK initialization failed: no proximity UUIDs");
    }
}
