/*
 * Stand-in for com.jalralio.utils.ZipResourceFile (the tiled map view's library, not served
 * here): reads entries of a zip archive. A STORED entry comes back as a FileInputStream on the
 * archive limited to the entry's bytes (GraphParserZip casts it); other entries come from ZipFile.
 */
package com.jalralio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final File file;
    /** entry name -> {method, local header offset, compressed size} */
    private final Map<String, long[]> entries = new HashMap<>();

    public ZipResourceFile(String path) throws IOException {
        file = new File(path);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long end = raf.length() - 22;
            while (end >= 0) {
                raf.seek(end);
                if (Integer.reverseBytes(raf.readInt()) == 0x06054b50) break;
                end--;
            }
            if (end < 0) throw new IOException("not a zip archive: " + path);
            raf.seek(end + 10);
            int count = Short.reverseBytes(raf.readShort()) & 0xffff;
            raf.seek(end + 16);
            long offset = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
            for (int i = 0; i < count; i++) {
                raf.seek(offset + 10);
                int method = Short.reverseBytes(raf.readShort()) & 0xffff;
                raf.seek(offset + 20);
                long size = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
                raf.seek(offset + 28);
                int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
                int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
                int commentLength = Short.reverseBytes(raf.readShort()) & 0xffff;
                raf.seek(offset + 42);
                long local = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
                byte[] name = new byte[nameLength];
                raf.readFully(name);
                entries.put(new String(name, StandardCharsets.UTF_8), new long[]{method, local, size});
                offset += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    /** The entry's content, or null when the archive has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        long[] entry = entries.get(assetPath);
        if (entry == null) return null;
        if (entry[0] != 0) {
            final ZipFile zip = new ZipFile(file);
            return new java.io.FilterInputStream(zip.getInputStream(zip.getEntry(assetPath))) {
                @Override
                public void close() throws IOException {
                    zip.close();
                }
            };
        }
        long start;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(entry[1] + 26);
            int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            start = entry[1] + 30 + nameLength + extraLength;
        }
        return new EntryStream(file, start, entry[2]);
    }

    /** The archive read from one entry's first byte up to its last. */
    private static class EntryStream extends FileInputStream {
        private long left;

        EntryStream(File file, long start, long size) throws IOException {
            super(file);
            getChannel().position(start);
            left = size;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) return -1;
            left--;
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(Math.min(n, left));
            left -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(left, super.available());
        }
    }
}
