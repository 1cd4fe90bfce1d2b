/* Stand-in for the IBM Bluemix core SDK interface IBMCurrentUser (no registry serves it). */
package com.ibm.mobile.services.core;

public interface IBMCurrentUser {

    String getSecurityToken();

    IBMBluemix.IBMSecurityProvider getSecurityProvider();

    String getUuid();
}
