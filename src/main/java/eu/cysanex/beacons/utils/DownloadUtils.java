/*
 * Saves remote media to local storage, then asks the media scanner to index it and reports the
 * result through a DownloadCallback. savePhoto delegates the transfer to DownloadRequest.
 * DownloadFile streams the URL itself on the calling thread and posts only the scan and toast to
 * the UI thread.
 */
package eu.cysanex.beacons.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import eu.cysanex.beacons.x_base.BaseRequest;
import eu.cysanex.beacons.x_base.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {

    /**
     * The field is static, so setCallback on any instance replaces it everywhere. Neither download
     * method reads it; each takes its callback as a parameter.
     */
    public static DownloadCallback callback;

    public DownloadUtils setCallback(DownloadCallback callback) {
        DownloadUtils.callback = callback;
        return this;
    }

    public interface DownloadCallback {

        void pathResponse(String iLink);
    }

    public static void savePhoto(final Context context, String link,final DownloadCallback downloadCallback) {
        // The String response is treated as a local file path, since it is handed straight to
        // scanFile.
        new DownloadRequest(context, link, DownloadRequest.FileType.PICTURE, new BaseRequest.Callback<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Download", "response:" + response);
                // The toast appears before scanning finishes. downloadCallback fires later, from
                // the scanner's completion listener.
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                MediaScannerConnection.scanFile(context,
                        new String[]{response}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.v("PimpCall", "file " + path + " was scanned seccessfully: " + uri);
                                // A failed scan gives no uri; the file is saved all the same, at path.
                                downloadCallback.pathResponse(uri != null ? uri.toString() : path);
                            }
                        });
            }
        }).run();
    }

    /**
     * Network and file I/O run on the calling thread, so this must not be called from the main
     * thread. The context must be an Activity because the completion work is posted with
     * runOnUiThread.
     */
    public static void DownloadFile(final Context context, String fileURL, final DownloadCallback downloadCallback) {
        long startTime = System.currentTimeMillis();
        try {
            // If the same name comes up again, FileOutputStream truncates and overwrites the
            // earlier file.
            final String fileName = "Video_" + TimeUtils.getDateName() + "_.mp4";
            final String RootDir = Environment.getExternalStorageDirectory()
                    + File.separator + "Video";
            File RootFile = new File(RootDir);
            // mkdir creates only the last directory level and its result is ignored. If the folder
            // is missing, the FileOutputStream below throws into the catch.
            RootFile.mkdir();
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // Allows 5 seconds per read and 30 seconds to connect. A stall of more than 5 seconds
            // mid-download throws SocketTimeoutException into the catch.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.connect();
            final File file = new File(RootFile, fileName);
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            // After the loop, the scan and toast are posted to the UI thread before
            // fileOutput.close() below. FileOutputStream does not buffer, so every byte has
            // already been written by then.
            System.out.println("download completed in ->"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(context,
                            new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    System.out.println("file " + path + " was scanned seccessfully: " + uri);
                                    downloadCallback.pathResponse(path);
                                }
                            });
                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                }
            });

            fileOutput.close();

        } catch (final Exception e) {
            // Any failure, such as a bad URL, a timeout or an I/O error, is only logged.
            // downloadCallback is not called, and a partly written file may remain.
            Log.d("Error....", e.toString());
        }
    }
}
