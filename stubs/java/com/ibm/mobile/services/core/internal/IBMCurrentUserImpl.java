/* Stand-in for the IBM Bluemix core SDK class IBMCurrentUserImpl (no registry serves it). */
package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;

public class IBMCurrentUserImpl implements IBMCurrentUser {

    private String securityToken;
    private IBMBluemix.IBMSecurityProvider securityProvider;
    private String uuid;

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public IBMBluemix.IBMSecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public void setSecurityProvider(IBMBluemix.IBMSecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
