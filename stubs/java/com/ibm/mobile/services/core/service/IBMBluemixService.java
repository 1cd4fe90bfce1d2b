/* Stand-in for the IBM Bluemix core SDK interface IBMBluemixService (no registry serves it). */
package com.ibm.mobile.services.core.service;

public interface IBMBluemixService {

    String getName();

    String getVersion();

    boolean shouldRewriteDomain();
}
