/*
 * Stand-in for the IBM Bluemix core SDK class IBMHttpResponseImpl (no registry serves it). The body
 * is read into memory as soon as it is set: the sender closes the stream right after publishing
 * the response, and continuations may read it later.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class IBMHttpResponseImpl implements IBMHttpResponse {

    private IBMHttpRequest request;
    private int responseCode;
    private HttpURLConnection connection;
    private byte[] body;

    public void setRequest(IBMHttpRequest request) {
        this.request = request;
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setResponseStream(InputStream in) throws IOException {
        if (in == null) {
            body = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        body = out.toByteArray();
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
        return body == null ? null : new ByteArrayInputStream(body);
    }
}
