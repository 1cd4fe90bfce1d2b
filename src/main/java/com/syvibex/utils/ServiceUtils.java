/*
 * Holds constants and helpers shared by a scanner service and its clients: message codes, intent
 * extra keys, scan-period defaults, and a record of the scanner package name. storePackageName
 * writes that name to a text file on external storage and loadPackageName reads it back.
 * getScannerPackageName uses the caller's own package when the record is empty, and getContentUri
 * builds the regions provider URI from the result. The MSG_ON_* and MSG_REGION_* codes reuse the
 * values of the client messages, so a code cannot be identified by its value alone.
 */
package com.syvibex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.List;

public abstract class ServiceUtils {

    public static final int MSG_REGISTER_CLIENT = 0x01;
    public static final int MSG_UNREGISTER_CLIENT = 0x2;
    public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 0x3;
    public static final int MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD = 0x4;
    public static final int MSG_ON_RANGE_BEACONS = 0x1;
    public static final int MSG_ON_ENTER = 0x2;
    public static final int MSG_ON_EXIT = 0x3;
    public static final int MSG_ON_STATE_DETERMINED = 0x4;

    public static final int MSG_REGION_ADDED = 0x03;
    public static final int MSG_REGION_REMOVED = 0x04;

    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_REGION = "extra_region";
    public static final String EXTRA_REGION_STATE = "extra_region_state";
    public static final String EXTRA_IBEACONS = "extra_ibeacons";
    public static final String EXTRA_PACKAGE_NAME = "app_package_name_extra";

    public static final String EXTRA_BACKGROUND_SCAN_PERIOD = "extra_background_scan_period";
    public static final String EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD = "extra_background_between_scan_period";

    public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 1100l;
    public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 5000l;
    public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1100l;
    public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0l;

    public static final String SCANNER_SERVICE = "com.syvibex.service.IBeaconService";
    public static final String NO_SCANNER_PACKAGE = "";

    private static final String CONTENT_PROVIDER_AUTHORITY_SUFFIX = ".provider";

    private static final String SCANNER_DATA_DIR = "onyx";
    private static final String SCANNER_DATA_FILE = "onyxscanner.txt";

    /**
     * The loaded name is empty when the file is missing, unreadable or empty. In any of those
     * cases the calling app's own package is used.
     */
    public static String getScannerPackageName(Context context) {
        String packageName = loadPackageName();
        if (packageName.equals("")) {
            packageName = context.getPackageName();
        }

        return packageName;
    }

    /**
     * Scans every installed application. It returns true only when the target is installed and is
     * not the calling app, so passing your own package gives false.
     */
    public static boolean isPackageExisted(String targetPackage, Context context){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean found=false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                if(context.getPackageName().equals(targetPackage)){
                    found=false;
                }else{
                    found=true;
                }
                break;
            }
        }
        return found;
    }

    /**
     * Creates the onyx directory under the external storage root and overwrites the file with the
     * name's bytes in the platform default charset. Errors are only printed.
     */
    public static void storePackageName(String packageName) {
        File sdCard = Environment.getExternalStorageDirectory();
        String scannerDataPath = sdCard.getAbsolutePath() + "/" + SCANNER_DATA_DIR;
        File dir = new File(scannerDataPath);
        dir.mkdirs();
        File file = new File(dir, SCANNER_DATA_FILE);

        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(packageName.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String loadPackageName() {
        File sdCard = Environment.getExternalStorageDirectory();
        String scannerDataPath = sdCard.getAbsolutePath() + "/" + SCANNER_DATA_DIR;
        File dir = new File(scannerDataPath);
        // Reading also creates the directory as a side effect.
        dir.mkdirs();
        String packageName = "";

        File file = new File(dir, SCANNER_DATA_FILE);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            // Lines are joined without separators, so a file holding "com.x" and a newline reads
            // back as "com.x".
            while ((line = br.readLine()) != null) {
                packageName += line;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }

    public static Uri getContentUri(Context context) {
        // Resolves the scanner package (from the file, or this app's own package), appends
        // ".provider" for the authority and then the regions path.
        Uri BASE_CONTENT_URI = Uri.parse("content://" + getScannerPackageName(context).concat(CONTENT_PROVIDER_AUTHORITY_SUFFIX));
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();

        return CONTENT_URI;
    }
}
