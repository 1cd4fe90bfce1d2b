/* Stand-in for the IBM Bluemix core SDK class IBMBluemixUtils (no registry serves it): stream helpers. */
package com.ibm.mobile.services.core.internal;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class IBMBluemixUtils {

    private IBMBluemixUtils() {
    }

    /** The stream's text as UTF-8. */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The JSON object in the stream, or null for no stream or an empty body. */
    public static JSONObject parseJsonStream(InputStream in) throws IOException, JSONException {
        if (in == null) {
            return null;
        }
        String text = readStream(in).trim();
        return text.isEmpty() ? null : new JSONObject(text);
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // nothing to do: the stream is finished with
                }
            }
        }
    }
}
