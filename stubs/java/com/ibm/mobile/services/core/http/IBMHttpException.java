/* Stand-in for the IBM Bluemix core SDK class IBMHttpException (no registry serves it). */
package com.ibm.mobile.services.core.http;

public class IBMHttpException extends Exception {

    private final IBMHttpRequest request;

    public IBMHttpException(String message, IBMHttpRequest request, Throwable cause) {
        super(message, cause);
        this.request = request;
    }

    public IBMHttpRequest getRequest() {
        return request;
    }
}
