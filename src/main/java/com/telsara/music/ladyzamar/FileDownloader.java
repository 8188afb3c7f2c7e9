/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the request's extras plus FROM_URI. A CANCEL intent is acted on at once in
 * onStartCommand on the main thread, not queued behind the running download. It sets volatile
 * flags that ProgressReporter hands back to HttpDownloader, and onHandleIntent later drops the
 * queued CANCEL itself. onCreate must set localBroadcastManager before any broadcast is sent.
 */
package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the request being handled, written on the worker thread and read on the
     * main thread by onStartCommand to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * cancelled stops the current download, and cancelBroadcast records that onStartCommand
     * already sent CANCELLED so onHandleIntent does not send it twice.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelBroadcast;

    LocalBroadcastManager localBroadcastManager;
    volatile ProgressReporter progressReporter;

    /**
     * The triggering intent's extras are copied first, so the FROM_URI set afterwards overrides
     * any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", fromUri);
        intent.putExtra("com.telsara.music.ladyzamar.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener handed to HttpDownloader for one download; it broadcasts PROGRESS and returns the
     * cancelled flag, which the service sets from other threads.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // 5% of the total but at least 2 MiB: for 100 MiB that gives 5 MiB, while for 10 MiB
            // 5% is 512 KiB, so 2 MiB is used; before setTotalBytes totalBytes is 0 and the 2 MiB
            // floor applies.
            return Math.max((int) (((double) totalBytes) * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // After a cancel no more PROGRESS is sent, but the flag is returned either way, so a
            // true result carries the cancel back to HttpDownloader.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", fromUri);
                intent.putExtra("com.telsara.music.ladyzamar.extra.PROGRESS_BYTES", bytesDownloaded);
                intent.putExtra("com.telsara.music.ladyzamar.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if ("com.telsara.music.ladyzamar.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields before downloading so a cancel that arrives meanwhile can be compared
        // with them; a missing TIMESTAMP gives 0, which lets any matching cancel through.
        fromUri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.telsara.music.ladyzamar.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.telsara.music.ladyzamar.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.telsara.music.ladyzamar.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.OVERWRITE", true);

        // If the source is what is missing, the ERROR broadcast carries a null FROM_URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success broadcast so a cancelled download never reports DOWNLOADED,
        // even if a file was returned. A cancel request has reported CANCELLED already.
        if (cancelled) {
            if (!cancelBroadcast)
                broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means the IOException path in downloadFile, which has already broadcast
        // ERROR.
        if (file != null) {
            String destinationPath = file.getAbsolutePath();
            Intent downloaded = new Intent();
            downloaded.setAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloaded.putExtras(intent.getExtras());
            downloaded.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", fromUri);
            downloaded.putExtra("com.telsara.music.ladyzamar.extra.TO_PATH", destinationPath);
            localBroadcastManager.sendBroadcast(downloaded);
        }
    }

    /**
     * A cancel matches when it names no URI, or names the current URI and is not older than the
     * current request: with a running timestamp of 200, a cancel of 150 is ignored, while 200, 250
     * or 0 cancel. An empty URI never matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.telsara.music.ladyzamar.FileDownloader.action.CANCEL")) {
                String fileUri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.telsara.music.ladyzamar.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                if (fileUri == null || (fileUri.length() > 0 && fileUri.equals(this.fromUri) && timestampOk)) {
                    // Set first, so a download that sees the cancel knows it is reported below.
                    cancelBroadcast = true;
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;
                    // The running download's URI comes from the field, not from the cancel's own
                    // FROM_URI, which may be null.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued by IntentService; onHandleIntent returns
        // at once for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags the running download so the next onProgress call returns true when the service is torn
     * down.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Resolves the destination, holds a Wi-Fi lock during the transfer, broadcasts DOWNLOADING and
     * runs HttpDownloader. Returns the file on success, or null after an IOException has been
     * broadcast as ERROR; other exceptions, such as the IllegalArgumentException for an unnamable
     * file, propagate to onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMediaTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File destinationFile = new File(toPath);
        // A directory destination gets a file name guessed from the URI alone, with no content
        // disposition or MIME type.
        if (destinationFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, fileName);
        }

        // With overwrite off, an existing file is returned as it is, so onHandleIntent reports
        // DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && destinationFile.exists())
            return destinationFile;

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so one release frees it; if acquire is unsupported, the
                // failure is logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destinationPath = destinationFile.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                downloading.putExtras(originalIntent.getExtras());
            downloading.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", fromUri);
            downloading.putExtra("com.telsara.music.ladyzamar.extra.TO_PATH", destinationPath);
            localBroadcastManager.sendBroadcast(downloading);

            // Published in the field before the transfer starts so onStartCommand and onDestroy
            // can flag it; it gets its own copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, destinationFile, acceptHeader, unacceptableMediaTypes, progressReporter);

            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Released in finally so the lock is dropped on success, on error and on propagated
            // exceptions alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

}
