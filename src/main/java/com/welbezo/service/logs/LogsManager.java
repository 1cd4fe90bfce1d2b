/*
 * Singleton that uploads a log file through the web service and empties the SDK log file after a
 * successful upload. sendLogs posts the given path and file with the trailing flag false, using
 * Volley listeners. A response with result true shows a toast and truncates the file at
 * WelbeZoSDK.absolutePath and WelbeZoSDK.fileName, which may differ from the file that was posted.
 * A 401 causes one retry with the SDK log location and the flag true, and every error is also
 * passed to the service's onErrorResponse.
 */
package com.welbezo.service.logs;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welbezo.application.WelbeZoSDK;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * @hide Manager for logs communication.
 */
public class LogsManager {
    /**
     * The service is used as the Context for toasts and as the receiver of every error.
     */
    private SyviBex mOnyxService;
    private WelbeZoWebService mOnyxWebService;

    private static LogsManager sInstance;

    private static final String TAG = "LogsManager";

    private LogsManager(SyviBex onyxService, WelbeZoWebService onyxWebService) {
        mOnyxService = onyxService;
        mOnyxWebService = onyxWebService;

    }

    /**
     * Arguments passed to any call after the first are ignored; the first instance is always
     * returned.
     */
    public static LogsManager getInstance(SyviBex onyxService, WelbeZoWebService onyxWebService) {

        if (sInstance == null) {
            sInstance = new LogsManager(onyxService, onyxWebService);
        }
        return sInstance;
    }

    public void sendLogs(String logAbsolutePath, String fileName, String senderName){
        Log.v(TAG, "LGS sendLogs make request");
        final Response.Listener<LogsResponse> logsListener = new Response.Listener<LogsResponse>() {
            @Override
            public void onResponse(LogsResponse response) {

                // A response with result false shows nothing and leaves the file unchanged.
                if(response.result){
                    Toast.makeText(mOnyxService, "Logs sent successfully!", Toast.LENGTH_LONG).show();
                    clearFileContent(WelbeZoSDK.absolutePath, WelbeZoSDK.fileName);
                }
            }
        };

        mOnyxWebService.postLogs(logAbsolutePath, fileName, senderName, logsListener, new Response.ErrorListener() {
            // A new error listener is made per sendLogs call, so the single retry allowed is
            // counted separately for each call.
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                // A first 401 retries the post once with the SDK log location and the trailing flag
                // set to true. The retry reuses this listener, so its failures, a 401 too, land in
                // the else branch.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    mOnyxWebService.postLogs(WelbeZoSDK.absolutePath, WelbeZoSDK.fileName, senderName, logsListener, this,true);
                } else {
                    Toast.makeText(mOnyxService, "Logs not sent. Please try again later.", Toast.LENGTH_LONG).show();
                }
                // Runs for every error, including the 401 that triggered the retry, so the service
                // can see the same upload fail twice.
                mOnyxService.onErrorResponse(error);
            }
        }, false);
    }
    /**
     * If the directory does not exist, nothing is done; an IOException is only logged.
     */
    private void clearFileContent(String logAbsolutePath, String fileName){
        try
        {
            File root = new File(logAbsolutePath);
            if (root.exists())
            {
                File logFile = new File(root, fileName);
                // Opening with append false truncates the file; writing an empty string then
                // leaves it at zero length.
                FileOutputStream fout = new FileOutputStream(logFile, false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fout);
                outputStreamWriter.write("");
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            Log.v(TAG, "IOException");
        }
    }
}
