/*
 * Stand-in for the IBM Bluemix core SDK class IBMBluemix (no registry serves it): the entry point
 * that sets up IBMBluemixConfig.
 */
package com.ibm.mobile.services.core;

import android.content.Context;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;

public class IBMBluemix {

    /** Who issued a security token; its name is sent as the IBM-Security-Provider header. */
    public enum IBMSecurityProvider { GOOGLE, FACEBOOK }

    private static final IBMBluemix INSTANCE = new IBMBluemix();

    private IBMBluemix() {
    }

    public static void initialize(Context context, String applicationId, String applicationSecret, String applicationRoute) {
        IBMBluemixConfig.initializeConfiguration(INSTANCE, context, applicationId, applicationSecret, applicationRoute);
    }
}
