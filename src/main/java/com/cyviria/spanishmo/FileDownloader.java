/*
 * A started service that downloads URLs to local files one at a time on a single worker thread and
 * reports each stage through local broadcasts. onStartCommand either queues a Download for a URL
 * that is not yet in downloads, or flags an existing one as cancelled when the intent carries the
 * cancel action. Each Download checks the HTTP status and content type, streams the body to the
 * target path with throttled progress broadcasts, then sends DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. The map of pending downloads is shared across threads, and the
 * worker stops the service once that map is empty.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by source URL; an entry lives from queuing until its Download finishes, so a second
     * start for the same URL is ignored while the first is waiting or running.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    /**
     * Newest start id, read by the worker when it finishes; stopSelf(int) then stops the service
     * only if no later start has arrived.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");
        // Both a download and a cancel need the URL; an intent without one is dropped.
        if (url == null || url.length() <= 0) {
            return START_NOT_STICKY;
        }

        if ("com.cyviria.spanishmo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(url);
            if (download != null) {
                // Only sets a flag. The worker checks it before connecting and between reads, and
                // a cancel for a URL that is not queued does nothing.
                download.cancelled = true;
            }
        } else if (!downloads.containsKey(url)) {
            Download download = new Download(intent);
            downloads.put(url, download);
            executor.execute(download);
        }
        lastStartId = startId;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops queued ones that have not started.
        executor.shutdownNow();
        super.onDestroy();
    }

    private final class Download implements Runnable {

        final Intent request;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        /**
         * Builds a reply broadcast that copies every extra of the request, so receivers get back
         * the URL and target path that identify the download.
         */
        private Intent answer(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request);
            return intent;
        }

        @Override
        public void run() {
            String url = request.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");
            File file = new File(request.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH"));
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(FileDownloader.this);
            Intent result;
            HttpURLConnection connection = null;
            try {
                // A download cancelled while still queued skips the network and falls through to
                // the CANCELLED reply below.
                if (!cancelled) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    String accept = request.getStringExtra("com.cyviria.spanishmo.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    // Any code outside 2xx, for example 404 or a 301 that was not followed, is
                    // turned into an error and handled by the catch block.
                    if (code < 200 || code >= 300) {
                        throw new java.io.IOException("HTTP " + code + " " + url);
                    }
                    String type = connection.getContentType();
                    ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cyviria.spanishmo.extra.UNACCEPTABLE_MIME_TYPES");
                    // Compares only the media type, lowercased and without parameters: "Text/HTML;
                    // charset=utf-8" is checked as "text/html" against the list.
                    if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                        throw new java.io.IOException("Unacceptable content type " + type + " " + url);
                    }
                    broadcaster.sendBroadcast(answer("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADING"));

                    // This is -1 when the server sends no length, and it is passed on unchanged in
                    // progress broadcasts.
                    long total = connection.getContentLengthLong();
                    long progress = 0;
                    long lastReport = 0;
                    // Creates missing folders for the target; a target path without a parent
                    // folder throws here and ends as ERROR.
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        // A cancel stops the loop early and leaves a partial file, which the code
                        // below deletes.
                        while (!cancelled && (count = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, count);
                            progress += count;
                            // Because lastReport starts at 0, the first chunk always reports;
                            // after that there is at most one PROGRESS broadcast every 500 ms.
                            if (System.currentTimeMillis() - lastReport >= 500) {
                                lastReport = System.currentTimeMillis();
                                Intent intent = answer("com.cyviria.spanishmo.FileDownloader.broadcast.PROGRESS");
                                intent.putExtra("com.cyviria.spanishmo.extra.PROGRESS_BYTES", progress);
                                intent.putExtra("com.cyviria.spanishmo.extra.TOTAL_BYTES", total);
                                broadcaster.sendBroadcast(intent);
                            }
                        }
                    }
                }
                if (cancelled) {
                    file.delete();
                    result = answer("com.cyviria.spanishmo.FileDownloader.broadcast.CANCELLED");
                } else {
                    result = answer("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADED");
                }
            } catch (Exception ex) {
                // Removes any partial file. When the exception has no message, String.valueOf
                // makes the text "null".
                file.delete();
                result = answer("com.cyviria.spanishmo.FileDownloader.broadcast.ERROR");
                result.putExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The entry is removed before the reply is sent, so a receiver that asks for the same
            // URL again gets a new download instead of being ignored.
            downloads.remove(url);
            broadcaster.sendBroadcast(result);
            // Read once, so the empty check and stopSelf use the same id; a start that arrives
            // after this has a newer id, and the service keeps running.
            int latestStartId = lastStartId;
            if (downloads.isEmpty()) {
                stopSelf(latestStartId);
            }
        }
    }
}
