package eu.cysanex.beacons.beaconsUtils;

import com.welbezo.application.WelbeZoSDK;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(

)
public class AcraUtils extends WelbeZoSDK{
    @Override
    public void onCreate() {
        // Base SDK setup runs first, then ACRA is initialized.
        super.onCreate();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

}
