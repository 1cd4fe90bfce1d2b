/* Stand-in for the IBM Bluemix core SDK interface IBMLocationProvider (no registry serves it). */
package com.ibm.mobile.services.core.internal;

public interface IBMLocationProvider {

    String getLastLocationAsString();
}
