/*
 * Builds and sends one HTTP request to the push server, then turns the reply into an asynchronous
 * Task of JSONObject. Callers chain setMethod, setResourcePath, addHeaders and setContent on an
 * instance from newInstance, and finally call execute. Every setter changes the single shared
 * IBMMutableHttpRequest in place and returns this, so each instance stands for one request.
 * execute sends the request and settles a separate completion source, which yields parsed JSON,
 * null, an IBMPushException or cancellation.
 */
package com.ibm.mobile.services.push.internal;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMBluemixUtils;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.push.IBMPush;
import com.ibm.mobile.services.push.IBMPushException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class IBMPushInvoker {

    /**
     * Holds the entire request state, and execute sends whatever has been set here at the time it
     * is called.
     */
    private IBMMutableHttpRequest requestBuilder = null;

    private static final String SLASH = "/";
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE  = "Content-Type";
    private static final String DOCURL = "docUrl";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    /**
     * The request is bound to the service returned by IBMPush.getService() when the instance is
     * created.
     */
    private IBMPushInvoker() {
        requestBuilder = new IBMMutableHttpRequest(IBMPush.getService());
    }

    public static IBMPushInvoker newInstance() {
        return new IBMPushInvoker();
    }

    public IBMPushInvoker setMethod(final IBMMutableHttpRequest.IBMHttpMethod method) {
        requestBuilder.setMethod(method);
        return this;
    }

    /**
     * At most one leading and one trailing slash are stripped, and a single slash joins the path
     * to the base URL. For example, "/subscriptions/" becomes "subscriptions", giving base +
     * "/subscriptions", while "//a" keeps one slash. A malformed result is logged and rethrown as
     * an unchecked exception.
     */
    public IBMPushInvoker setResourcePath(final String resourcePath) {
        String path = resourcePath;
        if (path.startsWith(SLASH)) {
            path = path.substring(1);
        }
        if (path.endsWith(SLASH)) {
            path = path.substring(0, path.length() - 1);
        }

        final StringBuilder uriBuilder = new StringBuilder(IBMBluemixConfig.getInstance().getBaaSUrl()).append(SLASH).append(path);

        try {
            requestBuilder.setUrl(new URL(uriBuilder.toString()));
        } catch (final MalformedURLException e) {
            IBMPushUtils.error(e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }

        return this;
    }

    /**
     * Only Content-Type: application/json is added.
     */
    public IBMPushInvoker addHeaders() {
        requestBuilder.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return this;
    }

    /**
     * The JSON text is encoded as UTF-8 bytes and supplied as a stream. UTF-8 is always available
     * in Java, so the catch simply rethrows unchecked.
     */
    public IBMPushInvoker setContent(final JSONObject requestBody) {
        try {
            requestBuilder.setContentStream(new ByteArrayInputStream(requestBody.toString().getBytes(DEFAULT_CHARSET)));
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Callers get the completion source's task, not the continuation's task, so their outcome is
     * only what the continuation records through setResult, setError or setCancelled.
     */
    public Task<JSONObject> execute() {
        IBMPushUtils.info("IBMPushInvoker : Sending request to the Push server. Method : " + requestBuilder.getMethod() + " Request URL : " + requestBuilder.getUrl());
        final Task.TaskCompletionSource httpTask = Task.create();
        requestBuilder.sendRequest().continueWith(new Continuation<IBMHttpResponse, JSONObject>(){

            @Override
            public JSONObject then(bolts.Task<IBMHttpResponse> task) {
                JSONObject returnObj = null;
                final Exception reason;
                // A send failure is wrapped in IBMPushException, while cancellation is passed on
                // as a cancelled task rather than as an error.
                if (task.isFaulted()) {
                    reason = task.getError();
                    IBMPushUtils.error("IBMPushInvoker : onFailure. Request failed.", reason);
                    httpTask.setError(new IBMPushException(reason));

                } else if (task.isCancelled()) {
                    reason = null;
                    IBMPushUtils.error("IBMPushInvoker : onFailure. Request cancelled.", reason);
                    httpTask.setCancelled();
                }
                else
                {

                    try {
                        IBMHttpResponse response = task.getResult();
                        final HttpURLConnection httpConnection = response.getHttpConnection();
                        final int responseCode = httpConnection.getResponseCode();
                        final String responseMessage = httpConnection.getResponseMessage();

                        if (response.getRequest() != null) {
                            IBMPushUtils.info("IBMPushInvoker : Received response for " + response.getRequest().getMethod() + " " + response.getRequest().getUrl() + " : Response = " + responseCode + " " + responseMessage);
                        }
                        // The codes 200, 201, 202 and 204 count as success, and every other code
                        // takes the error path.
                        boolean responseOk = (responseCode == 200) || (responseCode == 201) || (responseCode == 204) || (responseCode == 202);
                        
                        if (responseOk) {
                            // A 204 reply carries no body, so the result is null instead of a
                            // parsed stream.
                            if (responseCode == 204) {
                                httpTask.setResult(null);
                            } else {
                                returnObj =IBMBluemixUtils.parseJsonStream(response.getInputStream());
                                httpTask.setResult(returnObj);
                            }
                        } else {
                            IBMLogger.d("IBMPushInvoker","Not ok response");
                            InputStream responseData = response.getInputStream();
                            if (responseData != null) {
                                String contentType = httpConnection.getContentType();
                                // If we have got error string from server
                                if (contentType == null || !contentType.startsWith(APPLICATION_JSON)) {
                                    String strReturn = new String();
                                    int j = 0;
                                    // Reads one byte at a time until read returns -1, appending
                                    // each byte as a char.
                                    while ((j = responseData.read()) != -1) {
                                        strReturn += (char) j;
                                    }
                                    IBMLogger.d("IBMPushInvoker", strReturn);
                                    httpTask.setError(new IBMPushException(responseCode, responseMessage));

                                } else {
                                    // A JSON error body must hold string fields "message", "code"
                                    // and "docUrl". If one is missing or is not a string, the
                                    // exception thrown here is caught below and wrapped instead.
                                    JSONObject responseJson =IBMBluemixUtils.parseJsonStream(responseData);
                                    String errorMessage = (String)responseJson.get(MESSAGE);
                                    String errorCode = (String)responseJson.get(CODE);
                                    String docUrl = (String)responseJson.get(DOCURL);
                                    httpTask.setError(new IBMPushException(responseCode, responseMessage, errorMessage, errorCode, docUrl));

                                }

                            } else {
                                IBMLogger.d("IBMPushInvoker", "Null Response");

                                httpTask.setError(new IBMPushException(responseCode, responseMessage));
                            }
                        }

                    } catch (final Exception e) {
                        // Any exception raised while reading the response lands here, including
                        // from getResponseCode, stream reading or JSON parsing, and fails the
                        // task.
                        IBMPushUtils.error("IBMPushInvoker : onFailure. Request failed.", e);
                        httpTask.setError(new IBMPushException(e));
                        returnObj = null;
                    }
                }
                // Callers of execute never see this value, because they read httpTask's task.
                return returnObj;

            }
        });

        return httpTask.getTask();
    }

}
