/*
 * Downloads one URL per queued intent into a file or directory on the IntentService worker thread,
 * and reports each stage by broadcast: DOWNLOADING when the transfer starts, PROGRESS through
 * BroadcastProgressListener, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras
 * and calls downloadFile, which holds a Wi-Fi lock while it transfers. A CANCEL intent is handled
 * in onStartCommand on the main thread, so sourceUri, cancelled and listener are volatile fields
 * shared between the two threads.
 */
package com.zenvomex.RKelly;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
        extends IntentService {

    /**
     * URI of the download being handled now; set at the start of onHandleIntent and matched
     * against by CANCEL intents.
     */
    private volatile String sourceUri;
    /**
     * Read after downloadFile returns to choose the CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current transfer, null until the first transfer begins; cancel paths set its
     * own flag so onProgress reports the stop to its caller.
     */
    volatile BroadcastProgressListener listener;


    public FileDownloader() {
        super("FileDownloader");
    }


    @Override
    public void onDestroy() {
        // Destroying the service counts as a cancel for any transfer still running on the worker
        // thread.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.zenvomex.RKelly.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.zenvomex.RKelly.extra.FROM_URI");
                    // A CANCEL without FROM_URI stops whatever is running; with one, it stops only
                    // a download of that exact URI, so an empty string matches nothing. && binds
                    // tighter than ||.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(sourceUri);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still passed to super so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. OVERWRITE defaults to true and
        // AUTOPLAY, read only on success, to false.
        sourceUri = intent.getStringExtra("com.zenvomex.RKelly.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.zenvomex.RKelly.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.zenvomex.RKelly.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zenvomex.RKelly.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.zenvomex.RKelly.extra.OVERWRITE", true);

        // Missing either required extra sends an ERROR broadcast, whose FROM_URI may then be null.
        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File targetFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // A cancel takes precedence even if a file came back. A null result without a cancel sends
        // nothing here, because downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (targetFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.zenvomex.RKelly.extra.AUTOPLAY", false);
            Intent broadcast = new Intent();
            broadcast.setAction("com.zenvomex.RKelly.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.zenvomex.RKelly.extra.FROM_URI", sourceUri);
            broadcast.putExtra("com.zenvomex.RKelly.extra.TO_PATH", targetFile.getAbsolutePath());
            broadcast.putExtra("com.zenvomex.RKelly.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcast);
        }
    }


    /**
     * Resolves the final target file and skips the transfer when overwrite is false and that file
     * exists; otherwise it streams srcUri into it. Returns the file on success, or null after
     * broadcasting an ERROR for any IOException.
     */
    private File downloadFile(String srcUri, String dstPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (srcUri == null || dstPath == null) {
            return null;
        }

        File targetFile = new File(dstPath);
        // When dstPath is a directory the name is taken from the URL; for example
        // .../show/ep12.mp3 into /sdcard/Podcasts gives /sdcard/Podcasts/ep12.mp3.
        if (targetFile.isDirectory()) {
            // Extract the filename
            String name = URLUtil.guessFileName(srcUri, null, null);
            if (name == null) {
                // Thrown before the try block, so it is not turned into an ERROR broadcast here.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, name);
        }
        // An existing file is returned untouched, and onHandleIntent then broadcasts DOWNLOADED
        // for it.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Because the lock is not reference counted, the single release in finally frees
                // it. An acquire failure is only logged, and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String dstName = targetFile.getAbsolutePath();
            Intent startBroadcast = new Intent();
            startBroadcast.setAction("com.zenvomex.RKelly.FileDownloader.broadcast.DOWNLOADING");
            startBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            startBroadcast.putExtra("com.zenvomex.RKelly.extra.FROM_URI", srcUri);
            startBroadcast.putExtra("com.zenvomex.RKelly.extra.TO_PATH", dstName);
            // DOWNLOADING carries the resolved absolute path, which differs from dstPath when a
            // directory was given.
            sendBroadcast(startBroadcast);

            // Stored in the field before connecting, so a cancel that arrives during the transfer
            // can flag this listener.
            listener = new BroadcastProgressListener(srcUri);
            if (srcUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(srcUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // An unacceptable type is raised as an IOException subclass, so it takes the same
                // catch path as network errors and yields an ERROR broadcast with this message.
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.downloadToFile(connection, targetFile, listener);
            } else {
                throw new IOException("No connection.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(srcUri, e.getMessage());
            return null;
        } finally {
            // Checking isHeld covers the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return targetFile;
    }


    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.zenvomex.RKelly.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }


    private void broadcastError(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.zenvomex.RKelly.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenvomex.RKelly.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(intent);
    }


    /**
     * Turns transfer callbacks into PROGRESS broadcasts. addBytes adds to totalBytes, which is
     * sent with each progress value. onProgress stops broadcasting once cancelled is set and
     * returns that flag to its caller.
     */
    private final class BroadcastProgressListener
            implements DownloadUtils.TransferListener {

        private long totalBytes;
        private String fromUri;

        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final void addBytes(long byteCount) {
            totalBytes += byteCount;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.zenvomex.RKelly.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenvomex.RKelly.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.zenvomex.RKelly.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }
    }

} // class
