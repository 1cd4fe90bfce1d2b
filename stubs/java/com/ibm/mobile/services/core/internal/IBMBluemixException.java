/*
 * Stand-in for the IBM Bluemix core SDK class IBMBluemixException (no registry serves it). The
 * callers' numeric codes tell the failures apart only in the message they are thrown with.
 */
package com.ibm.mobile.services.core.internal;

public class IBMBluemixException extends RuntimeException {

    public IBMBluemixException(int code, String message) {
        super(message);
    }

    public IBMBluemixException(int code, Throwable cause) {
        super(cause);
    }

    public IBMBluemixException(int code, String message, Throwable cause) {
        super(message, cause);
    }
}
