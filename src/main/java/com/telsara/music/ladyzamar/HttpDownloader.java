package com.telsara.music.ladyzamar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can cancel.
 */
public class HttpDownloader {
    public interface ProgressListener {
        int chunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesDownloaded);
    }

    /**
     * Throws IOException when the response is not 200 or its MIME type is one of the unacceptable
     * ones; nothing is written then. Progress is reported after every chunkSize bytes and for the
     * last, shorter chunk; a true return from onProgress stops the transfer.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // The request goes out at getResponseCode, so the Accept header has to be set before
            // it.
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);

            // Parameters such as the charset are not part of the MIME type.
            String type = connection.getContentType();
            // For example, "text/html; charset=UTF-8" becomes "text/html". A missing Content-Type
            // becomes "".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);

            // An unknown length is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // Read once, before the loop.
            int chunkSize = listener.chunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // A transfer cancelled or broken off leaves no file, as one that is there counts as
            // downloaded.
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Reported at the first read that brings the unreported bytes to chunkSize or
                    // more. With chunkSize 20000 and full 8192-byte reads, the reports come at
                    // 24576 and 49152.
                    if (total - reported >= chunkSize) {
                        reported = total;
                        // Returning here leaves complete false, so the finally below deletes the
                        // partial file.
                        if (listener.onProgress(total))
                            return;
                    }
                }
                // Set before the last report, so that report's return value is ignored and the
                // whole file is kept.
                complete = true;
                if (total > reported)
                    listener.onProgress(total);
            } finally {
                out.close();
                in.close();
                if (!complete)
                    toFile.delete();
            }
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
