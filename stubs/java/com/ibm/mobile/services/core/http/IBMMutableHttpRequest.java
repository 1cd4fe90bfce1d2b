/*
 * Stand-in for the IBM Bluemix core SDK class IBMMutableHttpRequest (no registry serves it): the
 * public face of IBMMutableHttpRequestImpl, which does the sending.
 */
package com.ibm.mobile.services.core.http;

import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMMutableHttpRequestImpl;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.InputStream;
import java.net.URL;

public class IBMMutableHttpRequest {

    /** The name goes straight into HttpURLConnection.setRequestMethod. */
    public enum IBMHttpMethod { GET, POST, PUT, DELETE }

    private final IBMMutableHttpRequestImpl request;

    public IBMMutableHttpRequest(IBMBluemixService service) {
        request = new IBMMutableHttpRequestImpl(service);
    }

    public void setMethod(IBMHttpMethod method) {
        request.setMethod(method);
    }

    public IBMHttpMethod getMethod() {
        return request.getMethod();
    }

    public void setUrl(URL url) {
        request.setUrl(url);
    }

    public URL getUrl() {
        return request.getUrl();
    }

    public void addHeader(String name, String value) {
        request.addHeader(name, value);
    }

    public void setContentStream(InputStream content) {
        request.setContentStream(content);
    }

    public Task<IBMHttpResponse> sendRequest() {
        return request.sendRequest();
    }
}
