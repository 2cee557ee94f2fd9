package com.mivorio.dev742675.app874712;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URI over HTTP into a file, one buffer at a time, reporting progress to a listener. */
public class DownloadTask {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returning true cancels the download. */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * A status other than 200 or a content type in unacceptableMimeTypes throws IOException before
     * the file is opened. A cancelled download returns normally; it and a failed one delete the
     * file they had begun.
     */
    public static void download(String sourceUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + sourceUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + sourceUri);
            }
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long downloaded = 0;
                int count;
                while ((count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (listener.onProgress(downloaded)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n = 0;
        while (count < buffer.length && n != -1) {
            n = in.read(buffer, count, buffer.length - count);
            count += Math.max(n, 0);
        }
        return count;
    }
}
