/*
 * Starts ACRA crash reporting when the application process is created, sending reports to the
 * annotation's formUri.
 */
package com.welbezo;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_TRACEPOT_ID")
public class OnyxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        
        ACRA.init(this);
        
    }
}
