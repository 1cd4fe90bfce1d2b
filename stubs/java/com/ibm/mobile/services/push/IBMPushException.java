/*
 * Stand-in for the IBM push SDK class IBMPushException (no registry serves it). Its message is the
 * push server's own error message when the server sent one, else the HTTP status message.
 */
package com.ibm.mobile.services.push;

public class IBMPushException extends Exception {

    private final int statusCode;

    public IBMPushException(Exception cause) {
        super(cause);
        statusCode = 0;
    }

    public IBMPushException(int statusCode, String statusMessage) {
        super(statusMessage);
        this.statusCode = statusCode;
    }

    public IBMPushException(int statusCode, String statusMessage, String errorMessage, String errorCode, String docUrl) {
        super(errorMessage != null ? errorMessage : statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
