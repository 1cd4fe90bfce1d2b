/*
 * Stand-in for the IBM Bluemix core SDK class IBMHttpResponseImpl (no registry serves it): the
 * reply to a sent request, holding its connection and the stream its body is read from.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class IBMHttpResponseImpl implements IBMHttpResponse {

    private IBMHttpRequest request;
    private int responseCode;
    private HttpURLConnection connection;
    private InputStream body;

    public void setRequest(IBMHttpRequest request) {
        this.request = request;
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setResponseStream(InputStream in) {
        body = in;
    }

    public IBMHttpRequest getRequest() {
        return request;
    }

    public int getHttpResponseCode() {
        return responseCode;
    }

    public HttpURLConnection getHttpConnection() {
        return connection;
    }

    public InputStream getInputStream() {
        return body;
    }
}
