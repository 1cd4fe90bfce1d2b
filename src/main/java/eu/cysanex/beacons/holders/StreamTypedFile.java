/*
 * Wraps a File as a Retrofit TypedFile whose MIME type is always application/octet-stream.
 */
package eu.cysanex.beacons.holders;

import java.io.File;

import retrofit.mime.TypedFile;

public class StreamTypedFile extends TypedFile {
    public StreamTypedFile(File file) {
        super("application/octet-stream", file);
    }
}
