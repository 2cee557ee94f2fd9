/*
 * Runs file downloads one at a time as a background service and reports each stage through local
 * broadcasts. A start intent carrying a source URI and target path is queued to onHandleIntent on
 * the worker thread, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadTask with a ProgressListener that broadcasts progress. Cancel intents are handled in
 * onStartCommand on the main thread, setting the shared volatile cancelled flags that the running
 * download reads. Every broadcast copies the extras of the request intent, so receivers can match
 * a result to its request.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach through it to flag the
     * transfer in progress.
     */
    ProgressListener progressListener;

    /**
     * Source URI and timestamp of the running download are written on the worker thread and read
     * by cancel handling on the main thread, hence volatile.
     */
    volatile private String sourceUri;
    volatile private long timestamp;
    volatile private boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so the next progress callback of a
        // still-running download reports a cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev742675.app874712.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev742675.app874712.extra.TIMESTAMP", 0);
                boolean isCurrentRequest = true;
                // A cancel stamped earlier than the running request targets an older job and is
                // ignored, and a zero on either side skips the check: running 200 with cancel 150
                // is ignored, while cancel 0 applies.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    isCurrentRequest = false;
                }

                // A cancel without a URI stops whatever is running; otherwise the URI must be
                // non-empty, match the running download and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && isCurrentRequest) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; it is queued here only because every start is.
        if ("com.mivorio.dev742675.app874712.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset per request so a cancel aimed at an earlier download does not abort this one.
        cancelled = false;
        sourceUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev742675.app874712.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev742675.app874712.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing target is replaced unless the caller opts out.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.OVERWRITE", true);

        if (sourceUri != null && toPath != null) {
            final File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel check comes first, so a cancelled download reports CANCELLED even when a
            // file object was returned.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri, intent);
            } else if (file != null) {
                sendDownloadedBroadcast(sourceUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Missing source or target reports an error, and sourceUri may itself be null in that
            // broadcast.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file after a download or when an existing file is kept, or null after an
     * IOException, which it reports itself.
     */
    private File downloadFile(String sourceUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (sourceUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // If the final path is just a folder, we need to determine the filename
        if (toFile.isDirectory()) {
            // Guessed from the URI alone, since no Content-Disposition or MIME type is known yet.
            final String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                // Thrown rather than broadcast, so it leaves onHandleIntent without any result
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // See if the file already exists
        if (!overwrite && toFile.exists()) {
            // Returned without a DOWNLOADING broadcast, so onHandleIntent reports it as DOWNLOADED
            // straight away.
            return toFile;
        }

        // Keep the Wi-Fi radio awake while downloading
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Not reference counted, so the single release in finally frees the lock however the
            // acquire went.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // No problem, we'll just download without the lock
                e.printStackTrace();
            }
        }

        // Try to download
        try {
            // Notify that downloading has started
            final String filePath = toFile.getAbsolutePath();
            // Send an intent indicating we are starting to download
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Request extras go in first so the URI and resolved path set below override any
                // same keys.
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", sourceUri);
            broadcast.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcast);

            // Do the downloading
            progressListener = new ProgressListener(sourceUri, new Intent(originalIntent));
            DownloadTask.download(sourceUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(sourceUri, e.getMessage(), originalIntent);
        }
        finally {
            if (wifiLock != null) {
                // Checked because acquire may have thrown and left the lock unheld.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                intent.putExtras(originalIntent.getExtras());
            }
        }
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                intent.putExtras(originalIntent.getExtras());
            }
        }
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives DownloadTask callbacks during a transfer, broadcasting progress and carrying the
     * cancel flag set from the main thread.
     */
    private final class ProgressListener implements DownloadTask.DownloadListener {
        /**
         * Written by onStartCommand or onDestroy on the main thread and read in onProgress on the
         * download thread.
         */
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total bytes, but no less than 2MB.
            return Math.max((int)(totalBytes * .05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Progress is only broadcast while not cancelled, and the returned flag reports a
            // cancel back to the download call.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
