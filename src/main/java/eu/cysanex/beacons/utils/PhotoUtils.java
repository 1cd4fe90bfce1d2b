package eu.cysanex.beacons.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;

public class PhotoUtils {

    /**
     * Where the camera writes a shot photo: a temp file in the app's external cache, handed out
     * through the app's FileProvider so the camera may write it.
     */
    public static Uri getTempUri(Context context) {
        File file = new File(context.getExternalCacheDir(), "temp_photo.jpg");
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The size that fits srcWidth x srcHeight inside maxWidth x maxHeight with the same aspect
     * ratio, under "resultWidth" and "resultHeight".
     */
    public static Bundle resizeWithAspectRatio(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / srcWidth, (float) maxHeight / srcHeight);
        Bundle bundle = new Bundle();
        bundle.putInt("resultWidth", Math.round(srcWidth * scale));
        bundle.putInt("resultHeight", Math.round(srcHeight * scale));
        return bundle;
    }
}
