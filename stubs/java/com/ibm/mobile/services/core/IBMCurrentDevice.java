/* Stand-in for the IBM Bluemix core SDK interface IBMCurrentDevice (no registry serves it). */
package com.ibm.mobile.services.core;

public interface IBMCurrentDevice {
}
