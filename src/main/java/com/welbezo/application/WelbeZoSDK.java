/*
 * On application start, stores the application context in a static field and builds a log
 * directory under external storage named after the package. It then configures log4j to write
 * there and initializes ACRA. The static context and absolutePath fields are set only once
 * onCreate has run.
 */
package com.welbezo.application;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.acra.ACRA;

public class WelbeZoSDK extends Application {

    public static Context context;

    public static String fileName = "logFile.log";
    public static String absolutePath;

    public static final String LOG_TAG = "WelbeZoSDK";

    @Override
    public void onCreate() {
        super.onCreate();
        
        context = getApplicationContext();
        // The trailing slash lets fileName be appended directly, for example
        // <external>/com.example/logFile.log.
        absolutePath = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + "/";
        Log.v(LOG_TAG, absolutePath + fileName);
        configureLog4j();
        ACRA.init(this);
    }

    //@formatter:off
    private void configureLog4j() {
        String filePattern = "%d - [%c] - %p : %m%n";
        int maxBackupSize = 10;
        // 1024 * 1024 = 1,048,576 bytes, passed with a backup count of 10.
        long maxFileSize = 1024 * 1024;

        Log4jHelper.Configure(absolutePath + fileName,
                filePattern, maxBackupSize, maxFileSize);
    }
    //@formatter:on
}
