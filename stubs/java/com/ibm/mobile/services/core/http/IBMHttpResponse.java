/* Stand-in for the IBM Bluemix core SDK interface IBMHttpResponse (no registry serves it). */
package com.ibm.mobile.services.core.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public interface IBMHttpResponse {

    HttpURLConnection getHttpConnection();

    IBMHttpRequest getRequest();

    InputStream getInputStream();

    int getHttpResponseCode();
}
