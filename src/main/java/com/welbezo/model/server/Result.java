package com.welbezo.model.server;

/**
 * The outcome the server gives for a post: result and an optional message.
 */
public class Result {

    public boolean result;
    public String msg;
}
