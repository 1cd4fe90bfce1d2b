/* Stand-in for the IBM Bluemix core SDK interface IBMHttpRequest (no registry serves it). */
package com.ibm.mobile.services.core.http;

import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.net.URL;
import java.util.List;
import java.util.Map;

public interface IBMHttpRequest {

    Map<String, List<String>> getHeaders();

    IBMMutableHttpRequest.IBMHttpMethod getMethod();

    IBMBluemixService getService();

    URL getUrl();
}
