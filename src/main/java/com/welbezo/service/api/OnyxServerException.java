package com.welbezo.service.api;

/**
 * An error the server answered with a body; the message is that body.
 */
public class OnyxServerException extends Exception {

    public OnyxServerException(String jsonBody) {
        super(jsonBody);
    }
}
