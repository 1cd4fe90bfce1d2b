/*
 * Decodes bitmaps from entries of a zip archive. The constructor opens the archive once, and each
 * decode call looks up an entry by name, decodes it with shared RGB_565 options and closes the
 * entry stream. Failures are printed or swallowed, and the caller gets null instead of an
 * exception.
 */
package com.jalralio.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalralio.utils.ZipResourceFile;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoderZip implements BitmapDecoder {

    private static final String BASE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
    /**
     * Shared by every decode call. RGB_565 keeps 2 bytes per pixel instead of 4, so a 256x256 tile
     * takes 128 KiB.
     */
    private static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();

    private ZipResourceFile zipResourceFile;

    static {
        OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public BitmapDecoderZip(String externalResourceFilePath) {
        try {
            // If opening fails, the field stays null and every later decode returns null.
            zipResourceFile = new ZipResourceFile(externalResourceFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bitmap decode(String fileName, Context context) {
        Bitmap bitmap = null;
        if (zipResourceFile != null) {
            InputStream input = null;
            try {
                input = zipResourceFile.getInputStream(fileName);
                if (input != null) {
                    try {
                        // decodeStream yields null when the entry's data cannot be decoded, and
                        // that null is returned as is.
                        bitmap = BitmapFactory.decodeStream(input, null, OPTIONS);
                    } catch (OutOfMemoryError oome) {
                        // out of memory: no bitmap is returned
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // An IOException from close reaches the outer catch, but a bitmap already
                        // decoded is still returned.
                        input.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
