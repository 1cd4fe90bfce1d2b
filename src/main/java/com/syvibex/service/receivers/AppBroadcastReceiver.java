/*
 * Handles a package-removal broadcast. It acts only on a full uninstall, meaning the package is
 * not being replaced and its data was removed. If the removed package is the scanner package, it
 * restarts the scanner service with a rebind request. Otherwise it deletes that package's region
 * rows from the scanner's content provider, whose URI is built the same way
 * ServiceUtils.getContentUri builds it.
 */
package com.syvibex.service.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welbezo.service.SyviBex;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;

public class AppBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        boolean isDataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
        String scannerPackageName = ServiceUtils.getScannerPackageName(context);
        Uri BASE_CONTENT_URI = Uri.parse("content://" + scannerPackageName.concat(".provider"));
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
        // Package broadcasts carry a package:<name> data URI, so the scheme-specific part is the
        // package name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();

        // Updates (replacing) and uninstalls that keep data both fall through without any action.
        if (!isReplacing && isDataRemoved) {
            if(packageName.equals(scannerPackageName)) {
                initOnyxSDK(context);
            } else {
                String[] args = new String[1];
                args[0] = packageName;

                ContentResolver resolver = context.getContentResolver();
                // Passing the name as a selection argument avoids quoting it into the SQL text.
                int rows = resolver.delete(CONTENT_URI, IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ?", args);
                if (rows > 0)
                    LogUtils.LOG("Application " + packageName + " is uninstalling and records deleted from DB.");
            }
        }
    }

    /**
     * Starts SyviBex with the register-client action and a rebind flag, so the service can set
     * itself up again.
     */
    private void initOnyxSDK(Context context) {
        System.out.println("PSX Send scanner rebind intent");
        Intent intent = new Intent(context, SyviBex.class);
        intent.putExtra(ServiceUtils.EXTRA_ACTION, ServiceUtils.MSG_REGISTER_CLIENT);
        intent.putExtra("service_scanner_rebind", true);
        context.startService(intent);
    }
}
