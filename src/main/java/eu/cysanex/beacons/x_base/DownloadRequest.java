/*
 * Downloads a URL's bytes through BaseRequest, writes them to a local file and reports that file's
 * absolute path to a String callback. The constructors differ only in how the target path is
 * chosen: a timestamped file in a per-type folder under external storage, the URL's last path
 * segment in the app's external files directory, or an explicit path. All of them chain into the
 * five-argument constructor, which wraps the caller's callback in a byte-array callback that does
 * the file write. run() skips the request when overwriting is off and the file already exists.
 */
package eu.cysanex.beacons.x_base;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class DownloadRequest extends BaseRequest<byte[]> {

    private String filePath;
    private Callback<String> callback;
    private boolean overwrite;

    // FILE TYPE
    public enum FileType {
        AUDIO, VIDEO, PICTURE, TEMP
    }

    /**
     * Maps each type to its subfolder name; built lazily on the first getFilePath call and shared
     * by all instances.
     */
    private static HashMap<FileType, String> folders;
    private static String getFilePath(Context context, String url, FileType type) {
        if(folders == null) {
            folders = new HashMap<>();
            folders.put(FileType.AUDIO, "Audios");
            folders.put(FileType.VIDEO, "Videos");
            folders.put(FileType.PICTURE, "Pictures");
            folders.put(FileType.TEMP, "Temp");
        }

        // The extension is whatever follows the URL's last dot, so 'x/y/song.mp3' gives 'mp3'.
        String[] temp = url.split("\\.");
        String extension;
        if(temp.length == 0) extension = temp[0];
        else extension = temp[temp.length-1];

        String name = System.currentTimeMillis() + "." + extension;

        File generalfile = new File(Environment.getExternalStorageDirectory()+"/Download App/"+folders.get(type));

        if(!generalfile.exists()) generalfile.mkdirs();

        // Temp downloads get a .nomedia marker so the media scanner skips the folder, and they
        // always reuse the fixed name temp.<extension>.
        if(type == FileType.TEMP) {
            File noMedia = new File(generalfile,".nomedia");
            if(!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                    Log.d("Debug", "No media created");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else Log.d("Debug","No media exists");
            name = "temp." + extension;

        }

        // A slash here means the last dot came before a path segment: for the extension
        // 'com/page', the name '123.com/page' is cut to '123.com' and then to '123'.
        if(name.contains("/")) {
            name = name.split("/")[0];
            if(name.contains(".")) {
                name = name.split("\\.")[0];
            }
        }
        File file = new File(generalfile.getAbsolutePath(), name);

        // Removes the previous temp file so each temp download starts from a new file; other types
        // get a timestamp name instead.
        if(type == FileType.TEMP && file.exists()) file.delete();

        // Created empty ahead of the download; a failure here is only logged, and the path is
        // still returned.
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DownloadRequest", "Failed to create a new file:" + e.getMessage());
            }
        }

        String fullPath = file.getAbsolutePath();
        return fullPath;
    }

    public DownloadRequest(final Context context, String url, FileType type, final Callback<String> callback) {
        // Always overwrites, so the empty file that getFilePath has just created does not stop the
        // download.
        this(context, url, getFilePath(context, url, type), true, callback);
    }

    public DownloadRequest(final Context context, String url, final Callback<String> callback) {
        this(context, url, true, callback);
    }

    public DownloadRequest(final Context context, final String url, boolean overwrite, final Callback<String> callback) {
        this(context, url, new File(context.getExternalFilesDir(null), url.replaceFirst(".*/","")).getAbsolutePath(), overwrite, callback);
    }

    public DownloadRequest(final Context context, String url, final String filePath, final Callback<String> callback) {
        this(context, url, filePath, true, callback);
    }

    public DownloadRequest(final Context context, String url, final String filePath, boolean overwrite, final Callback<String> callback) {
        // The wrapper writes the whole response to filePath before it reports success, so the
        // caller's onResponse sees a complete file; a write failure goes to the caller's onError
        // instead.
        super(context, url, new Callback<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                    try {
                        bos.write(response, 0, response.length);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    callback.onResponse(filePath);
                } catch(Exception e) {
                    callback.onError(context, e);
                }
            }
            @Override
            public void onError(Context context, Exception e) {
                callback.onError(context, e);
            }
        });
        this.filePath = filePath;
        this.overwrite = overwrite;
        this.callback = callback;
    }

    @Override
    protected String getBaseUrl() {
        return "";
    }

    @Override
    public void run() {
        // With overwrite off, an existing file is handed back at once and no request is made.
        if(overwrite || !(new File(filePath).exists())) super.run();
        else callback.onResponse(filePath);
    }
}
