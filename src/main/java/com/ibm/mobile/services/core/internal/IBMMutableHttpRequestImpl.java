package com.ibm.mobile.services.core.internal;

import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpException;
import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Mutable HTTP request.
 */

public class IBMMutableHttpRequestImpl implements IBMHttpRequest {

    private static final String EMPTY_STRING = "";
    private static final String TAG = IBMMutableHttpRequest.class.getName();
    private static final String CORE_SDK_VERSION_HEADER_NAME = "IBM-SDK-Core-Version";
    private static final String SERVICE_SDK_VERSION_HEADER = "IBM-SDK-Service-Version";
    private static final String SERVICE_SDK_NAME_HEADER = "IBM-SDK-Service-Name";
    private static final String APPLICATION_ID_HEADER = "IBM-Application-ID";
    private static final String APPLICATION_SECRET_HEADER = "IBM-Application-Secret";
    private static final String REQUEST_CORRELATION_HEADER = "IBM-Request-Correlation-ID";
    private static final String REWRITE_DOMAIN_HEADER = "X-Rewrite-Domain";
    private static final String DEVICE_TYPE_HEADER = "IBM-Device-Type";
    private static final String DEVICE_PLATFORM_VERSION_HEADER = "IBM-Device-Platform-Version";
    private static final String DEVICE_ID_HEADER = "IBM-Device-ID";
    private static final String DEVICE_MODEL_HEADER = "IBM-Device-Model";
    private static final String DEVICE_NAME_HEADER = "IBM-Device-Name";
    private static final String DEVICE_LOCATION_HEADER = "IBM-Device-Location";
    private static final String PACKAGE_ID_HEADER = "IBM-Package-ID";
    private static final String APPLICATION_VERSION_HEADER = "IBM-Application-Version";
    private static final String SECURITY_TOKEN_HEADER = "IBM-Security-Token";
    private static final String SECURITY_PROVIDER_HEADER = "IBM-Security-Provider";
    private static final String REQUEST_FAILURE_MESSAGE = "Request to '%s' failed. %s";
    /**
     * Header names the SDK sets itself on every send. addHeader, setHeader and removeHeader refuse
     * these names with a warning. Matching is exact and case-sensitive, so only these spellings
     * are refused.
     */
    private static final Set<String> protectedHeaders;

    static {
        protectedHeaders = new HashSet<String>();
        protectedHeaders.add(CORE_SDK_VERSION_HEADER_NAME);
        protectedHeaders.add(SERVICE_SDK_VERSION_HEADER);
        protectedHeaders.add(SERVICE_SDK_NAME_HEADER);
        protectedHeaders.add(APPLICATION_ID_HEADER);
        protectedHeaders.add(APPLICATION_SECRET_HEADER);
        protectedHeaders.add(REQUEST_CORRELATION_HEADER);
        protectedHeaders.add(REWRITE_DOMAIN_HEADER);
        protectedHeaders.add(DEVICE_TYPE_HEADER);
        protectedHeaders.add(DEVICE_PLATFORM_VERSION_HEADER);
        protectedHeaders.add(DEVICE_ID_HEADER);
        protectedHeaders.add(DEVICE_MODEL_HEADER);
        protectedHeaders.add(DEVICE_NAME_HEADER);
        protectedHeaders.add(DEVICE_LOCATION_HEADER);
        protectedHeaders.add(PACKAGE_ID_HEADER);
        protectedHeaders.add(APPLICATION_VERSION_HEADER);
        protectedHeaders.add(SECURITY_TOKEN_HEADER);
        protectedHeaders.add(SECURITY_PROVIDER_HEADER);
    }

    private BufferedInputStream contentStream;
    private Map<String, List<String>> headers;
    private IBMMutableHttpRequest.IBMHttpMethod method;
    private IBMBluemixService service;
    private Integer timeout;
    private URL url;

    /**
     * Base constructor.
     */
    public IBMMutableHttpRequestImpl() {
        this.headers = new HashMap<String, List<String>>();
        this.method = IBMMutableHttpRequest.IBMHttpMethod.GET;
    }

    /**
     * Constructor to set the {@link IBMBluemixService} to use for the request.
     *
     * @param service The {@link IBMBluemixService} to use for the request.
     */
    public IBMMutableHttpRequestImpl(IBMBluemixService service) {
        this();
        this.service = service;
    }

    /**
     * Copy constructor that creates a shallow copy of the request. The content stream will be
     * shared between both requests.
     *
     * @param otherRequest The request being copied.
     */
    public IBMMutableHttpRequestImpl(IBMMutableHttpRequestImpl otherRequest) {
        try {
            this.setService(otherRequest.getService());
            this.setUrl(otherRequest.getUrl());
            // Goes through getHeaders and setHeaders, so the two requests never share header
            // lists.
            this.setHeaders(otherRequest.getHeaders());
            this.setMethod(otherRequest.getMethod());
            this.setTimeout(otherRequest.getTimeout());
            this.setContentStream(otherRequest.getContentStream());
            if (otherRequest.contentStream != null) {
                otherRequest.contentStream.reset();
                otherRequest.contentStream.mark(Integer.MAX_VALUE);
            }
        } catch (IOException e) {
            IBMLogger.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies data from one stream to another.
     *
     * @param in  The {@link InputStream} to copy data from.
     * @param out The {@link OutputStream} to copy data to.
     * @return The total number of bytes written to the output stream.
     * @throws IOException
     */
    private static int copyStream(InputStream in, OutputStream out) throws IOException {
        int totalLength = 0;
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            totalLength = totalLength + len;
        }

        return totalLength;
    }

    /**
     * Makes a deep clone of the headers map parameter IE each List<String> in the Map are
     * cloned and stored in the newly created map that is returned (they are not shared between
     * the passed in Map and the Map that is returned).
     *
     * @param map the map to clone
     * @return a deep clone of the passed in Map.
     */
    private static Map<String, List<String>> deepClone(Map<String, List<String>> map) {
        Map<String, List<String>> mapClone = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> values = entry.getValue();
            if (values != null) {
                List<String> listClone = new ArrayList<String>(values);
                mapClone.put(entry.getKey(), listClone);
            }
        }

        return mapClone;
    }

    /**
     * Adds a header to the request. Multiple headers can be added with the same name.
     *
     * @param headerName The header name.
     * @param headerValue The header value to add.
     */
    public void addHeader(String headerName, String headerValue) {
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
        } else {
            List<String> values = headers.get(headerName);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(headerName, values);
            }

            values.add(headerValue);
        }

    }

    /**
     * Utility method to create a {@link Map} of headers that contain context related information for HTTP requests.
     * These headers contain information such as the SDK version, service name, and device related information.
     *
     * @param service The {@link IBMBluemixService} that is sending the request
     * @param currentUser Optional user information to be added to the HTTP headers
     * @return A {@link Map} with keys as the header names and a {@link List} with a single item for the associated
     * header value.
     */
    private Map<String, List<String>> createContextIdentificationHeaders(IBMBluemixService service,
            IBMCurrentUser currentUser) {
        Map<String, String> contextHeaders = new HashMap<String, String>();

        // Get information needed to create the context bound headers.
        IBMBluemixConfig config = IBMBluemixConfig.getInstance();

        // Assemble the headers.
        contextHeaders.put(CORE_SDK_VERSION_HEADER_NAME, config.getVersion());
        if (service != null) {
            contextHeaders.put(SERVICE_SDK_NAME_HEADER, service.getName());
            contextHeaders.put(SERVICE_SDK_VERSION_HEADER, service.getVersion());
        }
        contextHeaders.put(APPLICATION_ID_HEADER, config.getApplicationId());
        contextHeaders.put(APPLICATION_SECRET_HEADER, config.getApplicationSecret());
        // With no service, the rewrite-domain header is always sent. With a service, it is sent
        // only when the service asks for it.
        if (service == null || service.shouldRewriteDomain()) {
            contextHeaders.put(REWRITE_DOMAIN_HEADER, config.getRewriteDomain());
        }
        contextHeaders.put(APPLICATION_VERSION_HEADER, config.getApplicationVersion());
        contextHeaders.put(PACKAGE_ID_HEADER, config.getApplicationPackageName());

        // IBMCurrentDeviceImpl provides the last known location.
        IBMCurrentDeviceImpl currentDevice = (IBMCurrentDeviceImpl) config.getCurrentDevice();
        contextHeaders.put(DEVICE_ID_HEADER, currentDevice.getHardwareId());
        contextHeaders.put(DEVICE_MODEL_HEADER, currentDevice.getModel());
        contextHeaders.put(DEVICE_PLATFORM_VERSION_HEADER, currentDevice.getPlatformVersion());
        contextHeaders.put(DEVICE_TYPE_HEADER, currentDevice.getPlatform());
        contextHeaders.put(DEVICE_NAME_HEADER, currentDevice.getName());
        contextHeaders.put(DEVICE_TYPE_HEADER, currentDevice.getPlatform());

        String locationString = currentDevice.getLastLocationAsString();
        // The location header is left out entirely when no location is known, rather than sent
        // empty.
        if (locationString != null && !locationString.equals(EMPTY_STRING)) {
            contextHeaders.put(DEVICE_LOCATION_HEADER, locationString);
        }

        Date now = new Date();
        // Correlation ID is the hardware ID, a dash, and the current epoch time in milliseconds.
        // For example, "abc" at 1700000000000 ms gives "abc-1700000000000". A null hardware ID
        // makes the StringBuilder constructor throw NullPointerException.
        StringBuilder reqCorrelationStringBuilder = new StringBuilder(currentDevice.getHardwareId());
        reqCorrelationStringBuilder.append('-').append(now.getTime());

        contextHeaders.put(REQUEST_CORRELATION_HEADER, reqCorrelationStringBuilder.toString());

        // Both security headers are added together or not at all. They need a non-empty token and
        // a provider whose toString is non-empty.
        if (currentUser != null) {
            String securityToken = currentUser.getSecurityToken();
            if (securityToken != null && !securityToken.equals(EMPTY_STRING)) {
                IBMBluemix.IBMSecurityProvider securityProvider = currentUser.getSecurityProvider();
                if (securityProvider != null && !securityProvider.toString().equals(EMPTY_STRING)) {
                    contextHeaders.put(SECURITY_TOKEN_HEADER, securityToken);
                    contextHeaders.put(SECURITY_PROVIDER_HEADER, securityProvider.toString());
                }
            }
        }

        // Convert headers to the correct format
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> headerEntry : contextHeaders.entrySet()) {
            List<String> headerList = new ArrayList<String>();
            headerList.add(headerEntry.getValue());

            result.put(headerEntry.getKey(), headerList);
        }

        return result;
    }

    /**
     * Creates an IBMHttpRequestImpl using the current state of all properties contained in this request.
     *
     * @return The created {@link IBMHttpRequest}.
     * @param currentUser The current user (if one is logged in).
     * @see #createContextIdentificationHeaders(com.ibm.mobile.services.core.service.IBMBluemixService, com.ibm.mobile.services.core.IBMCurrentUser)
     */
    private IBMHttpRequestImpl createHttpRequest(IBMCurrentUser currentUser) {
        try {
            IBMHttpRequestImpl request;
            IBMBluemixService tempService = service;
            IBMMutableHttpRequest.IBMHttpMethod tempMethod = method;
            URL tempUrl = url;
            Integer tempTimeout = this.timeout;
            // Context headers are built per send, so the correlation ID and the last known
            // location are fresh on every call.
            Map<String, List<String>> contextHeaders = createContextIdentificationHeaders(tempService, currentUser);
            Map<String, List<String>> tempHeaders = deepClone(headers);
            BufferedInputStream tempContentStream = null;
            if (contentStream != null) {
                tempContentStream = new BufferedInputStream(contentStream);
                // Rewinds to the body's start, marked in setContentStream, so each send reads all of it.
                contentStream.reset();
                contentStream.mark(Integer.MAX_VALUE);
            }

            // Set headers
            for (Map.Entry<String, List<String>> headerEntry : contextHeaders.entrySet()) {
                tempHeaders.put(headerEntry.getKey(), headerEntry.getValue());
            }

            // The snapshot's header map is read-only. Each header's list is still a plain
            // ArrayList.
            tempHeaders = Collections.unmodifiableMap(tempHeaders);
            request = new IBMHttpRequestImpl(tempService, tempMethod, tempUrl, tempHeaders, tempContentStream, tempTimeout);

            return request;
        } catch (IOException e) {
            IBMLogger.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the request body.
     *
     * @return The request body.
     */
    public InputStream getContentStream() {
        return contentStream;
    }

    /**
     * Gets the headers associated with the request.
     *
     * @return The headers associated with the request.
     */
    @Override
    public Map<String, List<String>> getHeaders() {
        return deepClone(this.headers);
    }

    /**
     * Gets the HTTP method to use for the request.
     *
     * @return The HTTP method to use for the request.
     * @see IBMMutableHttpRequest.IBMHttpMethod
     */
    @Override
    public IBMMutableHttpRequest.IBMHttpMethod getMethod() {
        return method;
    }

    /**
     * The service being used for the request.
     *
     * @return The service being used for the request.
     */
    @Override
    public IBMBluemixService getService() {
        return service;
    }

    /**
     * Gets the timeout associated with the HTTP request.
     *
     * @return The timeout associated with the HTTP request.  This will be null if no timeout has been set.
     */
    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Gets the URL that the request will be sent to.
     *
     * @return the URL that the request will be sent to.
     */
    @Override
    public URL getUrl() {
        return this.url;
    }

    private void logRequest(IBMHttpRequest request) {

        StringBuffer message = new StringBuffer();
        message.append("HTTP request sent\n");
        message.append("URL: " + request.getUrl().toString() + "\n");
        message.append("Method: " + request.getMethod().toString() + "\n");

        message.append("Headers: \n");
        Map<String, List<String>> headers = request.getHeaders();

        for (Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator(); it.hasNext(); ) {
            Entry<String, List<String>> headerEntry = it.next();

            String headerName = headerEntry.getKey();

            message.append("\t" + headerName + " : ");

            List<String> values = headerEntry.getValue();

            // Secret values are masked so they do not end up in the log.
            boolean secret = APPLICATION_SECRET_HEADER.equals(headerName) || SECURITY_TOKEN_HEADER.equals(headerName);
            for (String headerValue : values) {
                message.append((secret ? "****" : headerValue) + ", ");
            }

            // Drops the trailing space of the last ", ". Values ["a", "b"] give "a, b,". An empty
            // list removes the space after " : ".
            message.deleteCharAt(message.length() - 1).append("\n");
        }

        IBMLogger.d(TAG, message.toString());
    }

    /**
     * Removes all instances of headers with the specified header name from the request.
     *
     * @param headerName The name of the header to remove.
     */
    public void removeHeader(String headerName) {
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
        } else {
            this.headers.remove(headerName);
        }
    }

    /**
     * This method will use the current configuration of the request to send its data using HTTP.
     *
     * @return The response to the sent HTTP request.
     */
    public Task<IBMHttpResponse> sendRequest() {
        // Uses the configured current user, which may be null. In that case no security headers
        // are sent.
        return sendRequest(IBMBluemixConfig.getInstance().getCurrentUser());
    }

    /**
     * This method - package internal - will use the current configuration of the request to send its data using HTTP.
     * The passed user is used for the security headers of the request.
     *
     * @return The response to the sent HTTP request.
     */
    Task<IBMHttpResponse> sendRequest(final IBMCurrentUser currentUser) {
        final IBMHttpRequestImpl ibmRequest;
        final IBMHttpResponseImpl ibmResponse;
        // Callers always get a task back. Failures from building the request or inside the
        // background job complete the task with an error and are never thrown from this method.
        final Task.TaskCompletionSource taskSrc = Task.create();
        try {
            IBMLogger.d(TAG, "sendRequest()");

            ibmRequest = createHttpRequest(currentUser);

            ibmResponse = new IBMHttpResponseImpl();
            ibmResponse.setRequest(ibmRequest);

            logRequest(ibmRequest);

            // Everything below runs on a background thread. The caller thread only builds the
            // immutable snapshot and logs it, so later edits to this mutable request don't affect
            // a send already started.
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    HttpURLConnection httpURLConnection = null;
                    InputStream responseStream = null;
                    OutputStream outputStream = null;
                    InputStream contentStream = null;
                    try {
                        // Open HTTP connection.
                        URLConnection connection = ibmRequest.getUrl().openConnection();
                        if (!(connection instanceof HttpURLConnection)) {
                            throw new RuntimeException("Invalid URLConnection.  Only HTTP requests are allowed.");
                        } else {
                            httpURLConnection = (HttpURLConnection) ibmRequest.getUrl().openConnection();
                        }
                        contentStream = ibmRequest.getContentStream();
                        // Output is enabled only when there is a body. getOutputStream below needs
                        // doOutput to be true.
                        httpURLConnection.setDoOutput(contentStream != null);

                        // Set headers
                        Map<String, List<String>> headers = ibmRequest.getHeaders();
                        for (Entry<String, List<String>> headerEntry : headers.entrySet()) {
                            List<String> headerValues = headerEntry.getValue();
                            for (String headerValue : headerValues) {
                                httpURLConnection.addRequestProperty(headerEntry.getKey(), headerValue);
                            }
                        }

                        // Set HTTP method
                        String method = ibmRequest.getMethod().name();
                        if (method != null) {
                            httpURLConnection.setRequestMethod(method);
                        }

                        // Set timeout
                        Integer timeout = ibmRequest.getTimeout();
                        if (timeout != null) {
                            httpURLConnection.setReadTimeout(timeout.intValue());
                            httpURLConnection.setConnectTimeout(timeout.intValue());
                        }

                        IBMLogger.d(TAG, "Connecting to " + httpURLConnection.getURL());
                        // Blocks until the connection is established.
                        try {
                            httpURLConnection.connect();
                        } catch (SocketTimeoutException e) {
                            IBMHttpException ibmException = new IBMHttpException(
                                    "Timeout expired before connection could be established", ibmRequest, e);
                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;

                        } catch (IOException e) {
                            IBMHttpException ibmException = new IBMHttpException("Failed to connect", ibmRequest, e);
                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;
                        }

                        // Copy content to request body
                        if (contentStream != null) {
                            try {
                                outputStream = httpURLConnection.getOutputStream();

                            } catch (IOException e) {
                                IBMHttpException ibmException = new IBMHttpException("Failed to create output stream",
                                        ibmRequest, e);
                                logHttpException(ibmException);
                                taskSrc.setError(ibmException);
                                return null;
                            }

                            int length;
                            try {
                                length = copyStream(contentStream, outputStream);

                            } catch (IOException e) {
                                IBMHttpException ibmException = new IBMHttpException(
                                        "Failed to copy content stream to output stream", ibmRequest, e);
                                logHttpException(ibmException);
                                taskSrc.setError(ibmException);
                                return null;
                            }
                            IBMLogger.d(TAG, "Sent " + length + " bytes as request body");

                            // The request body is closed before asking for the response, so the
                            // full body has been handed to the connection first.
                            outputStream.close();
                        }

                        // Set response body
                        try {
                            responseStream = httpURLConnection.getInputStream();

                        } catch (SocketTimeoutException e) {
                            IBMHttpException ibmException = new IBMHttpException(
                                    "Read timeout expired before data was able to be read", ibmRequest, e);
                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;

                        } catch (IOException error) {
                            responseStream = httpURLConnection.getErrorStream();
                            IBMLogger.d(TAG, "Error Stream being set as Response Stream", error);
                        }
                        try {
                            int responseCode = httpURLConnection.getResponseCode();
                            ibmResponse.setHttpResponseCode(responseCode);

                            // A 401 response is logged as rejected by MAS
                            if (responseCode == 401) {
                                IBMBluemixService tempService = getService();
                                String serviceMessage = "UNKNOWN SERVICE";
                                if (tempService != null) {
                                    serviceMessage = tempService.getName();
                                }

                                // Read the whole stream so it can be closed and replaced by an in-memory copy
                                BufferedInputStream masStream = new BufferedInputStream(responseStream);
                                String masResponse = IBMBluemixUtils.readStream(masStream);
                                masStream.close();
                                responseStream = new ByteArrayInputStream(masResponse.getBytes());

                                IBMBluemixException ibmException = new IBMBluemixException(300,
                                        String.format("Request by %s was rejected by MAS.  Status=%d, Response=%s.", serviceMessage, responseCode,
                                                masResponse));
                                IBMLogger.e(TAG, String.format(REQUEST_FAILURE_MESSAGE, ibmRequest.getUrl().toString(), ibmException.getLocalizedMessage()));

                            }

                            IBMLogger.d(TAG, "Response Code: " + responseCode);
                        } catch (IOException e) {
                            IBMHttpException ibmException = new IBMHttpException("Could not retreive the response code",
                                    ibmRequest, e);
                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;
                        }

                        IBMLogger.d(TAG, "Setting result...");
                        ibmResponse.setHttpConnection(httpURLConnection);
                        ibmResponse.setResponseStream(responseStream);
                        // The response's reader reads these, so the cleanup below leaves them open.
                        httpURLConnection = null;
                        responseStream = null;
                        taskSrc.setResult(ibmResponse);
                        return null;

                    } catch (Throwable e) {
                        IBMHttpException ibmException = new IBMHttpException("Could not retreive the response code",
                                ibmRequest, e);
                        logHttpException(ibmException);
                        taskSrc.setError(ibmException);
                        return null;
                    } finally {
                        // Cleanup runs on every path; after a result it no longer holds the
                        // connection and response stream handed to the response. The request's
                        // content stream stays open for its next send.
                        try {
                            if (httpURLConnection != null) {
                                IBMLogger.d(TAG, "Disconnecting HttpURLconnection");
                                httpURLConnection.disconnect();

                            }

                            IBMBluemixUtils.closeQuietly(responseStream, outputStream);
                        } catch (Throwable t) {
                            taskSrc.setError(new RuntimeException(t));
                        }
                    }
                }
            });

        } catch (Throwable t) {
            taskSrc.setError(new RuntimeException(t));
        }

        return taskSrc.getTask();
    }

    /**
     * Logs an {@link IBMHttpException}.
     *
     * @param e The {@link IBMHttpException}.
     */
    private void logHttpException(IBMHttpException e) {
        IBMLogger.e(TAG,
                String.format(REQUEST_FAILURE_MESSAGE, e.getRequest().getUrl().toString(), e.getLocalizedMessage()));
    }

    /**
     * Sets the content of the request.
     *
     * @param contentStream The content of the request.
     */
    public void setContentStream(InputStream contentStream) {
        BufferedInputStream tempContentStream = null;
        if (contentStream != null) {
            tempContentStream = new BufferedInputStream(contentStream);
            tempContentStream.mark(Integer.MAX_VALUE);
        }

        this.contentStream = tempContentStream;
    }

    /**
     * Sets a header with the specified value.  If a header with the same name exists, the existing header is replaced.
     *
     * @param headerName The name of the header to set.
     * @param headerValue The header value.
     */
    public void setHeader(String headerName, String headerValue) {
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName + ".  Cannot be modified by client code.");
        } else {
            // Remove-then-add leaves exactly one value under this name.
            removeHeader(headerName);
            addHeader(headerName, headerValue);
        }

    }

    /**
     * Sets the headers associated with the request.
     *
     * @param headers The headers associated with the request.
     */
    void setHeaders(Map<String, List<String>> headers) {
        this.headers = deepClone(headers);
    }

    /**
     * Set the HTTP method for the request.
     *
     * @param method The HTTP method for the request.
     * @see IBMMutableHttpRequest.IBMHttpMethod
     */
    public void setMethod(IBMMutableHttpRequest.IBMHttpMethod method) {
        this.method = method;
    }

    /**
     * Sets the service being used for the request.
     *
     * @param service The service being used for the request.
     */
    public void setService(IBMBluemixService service) {
        this.service = service;
    }

    /**
     * Sets the timeout in milliseconds to use for the HTTP request.
     *
     * @param timeout The timeout in milliseconds to use for the HTTP request.
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Sets the URL the request will be sent to.
     *
     * @param url The URL the request will be sent to.
     */
    public void setUrl(URL url) {
        this.url = url;
    }

}
