package com.welbezo.model;

/**
 * Receives the SDK's log lines.
 */
public interface ILogger {

    void log(String message);
}
