/*
 * Downloads a URL over HttpURLConnection into a file and then asks the media scanner to index it.
 * By default the file is a new timestamp-named file in a BaseApp directory on external storage.
 * The whole transfer runs synchronously in the constructor, which records any exception instead of
 * throwing it. Afterwards, run must be called to pass either that error or the file path to the
 * callback. Because the constructor blocks on network I/O, it has to be built off the main thread.
 */
package eu.cysanex.beacons.x_base2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import eu.cysanex.beacons.x_base.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file to the "BaseApp" directory on external storage
 */

public class BaseDownloadFile{

    private BaseRequest.Callback<String> callback;
    private String filePath;
    private boolean overwrite;
    private Context context;
    private Exception error;

    private static String getFilePath(String fileUrl) {

        // The extension comes from the last path segment, without the query or fragment.
        String [] array = fileUrl.replaceFirst("[?#].*", "").replaceFirst(".*/", "").split("\\.");
        String extension = null;
        if (array.length == 0)
            extension = array[0];
        else
            extension = array[array.length - 1];

        String fileName = System.currentTimeMillis() + "." + extension;

        File dirName = new File(Environment.getExternalStorageDirectory() + File.separator + "BaseApp");
        dirName.mkdir();

        File file = new File(dirName.getAbsolutePath(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DownloadRequest", "Failed to create a new file:" + e.getMessage());
            }
        }
        String filePath = file.getAbsolutePath();
        return filePath;
    }

    public BaseDownloadFile(Context context,  String fileUrl, BaseRequest.Callback<String> callback ) {
        this(context, fileUrl, BaseDownloadFile.getFilePath(fileUrl), callback);
    }

    public BaseDownloadFile(Context context,  String fileUrl, String filePath, BaseRequest.Callback<String> callback ) {

        this.callback = callback;
        this.filePath = filePath;
        this.context = context;

        long startTime = System.currentTimeMillis();

        try {
            URL url = new URL(fileUrl);


            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Each blocking read may wait up to 5 s, and opening the connection up to 30 s. A
            // timeout throws into the catch below and is kept as the error.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(30000);

                urlConnection.connect();

            File targetFile = new File(this.filePath);
            FileOutputStream fileOutput = new FileOutputStream(targetFile);
            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            Log.i("DownloadRequest", "download completed in ->" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

            // Scanning completes asynchronously, and its listener only logs the result.
            MediaScannerConnection.scanFile(context, new String[]{targetFile.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("DownloadRequest", "file " + path + " was scanned seccessfully: " + uri);
                        }
                    }

            );


            fileOutput.close();
        } catch (Exception e) {
            Log.d("Error....", e.toString());
            // Construction itself never fails; run later hands this exception to onError.
            error = e;
        }
    }

    public void run() {
        File f = new File(filePath);
        // The file exists from the start (getFilePath creates it), so a failed download is told
        // by its error.
        if(error != null)
            callback.onError(context, error);
        else if(f.exists())
            callback.onResponse(filePath);
    }
}
