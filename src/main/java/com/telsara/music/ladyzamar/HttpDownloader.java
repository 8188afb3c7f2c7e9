package com.telsara.music.ladyzamar;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class HttpDownloader {
    public interface ProgressListener {
        int chunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesDownloaded);
    }

    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
    }
}
