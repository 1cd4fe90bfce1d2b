/*
 * Stand-in for the IBM Bluemix core SDK class IBMHttpRequestImpl (no registry serves it): the
 * fixed snapshot of a request that IBMMutableHttpRequestImpl sends.
 */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class IBMHttpRequestImpl implements IBMHttpRequest {

    private final IBMBluemixService service;
    private final IBMMutableHttpRequest.IBMHttpMethod method;
    private final URL url;
    private final Map<String, List<String>> headers;
    private final BufferedInputStream content;
    private final Integer timeout;

    public IBMHttpRequestImpl(IBMBluemixService service, IBMMutableHttpRequest.IBMHttpMethod method, URL url,
                              Map<String, List<String>> headers, BufferedInputStream content, Integer timeout) {
        this.service = service;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.content = content;
        this.timeout = timeout;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public IBMMutableHttpRequest.IBMHttpMethod getMethod() {
        return method;
    }

    public IBMBluemixService getService() {
        return service;
    }

    public URL getUrl() {
        return url;
    }

    public BufferedInputStream getContentStream() {
        return content;
    }

    public Integer getTimeout() {
        return timeout;
    }
}
