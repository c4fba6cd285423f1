/*
 * Handles one download request at a time on the IntentService worker thread. It skips a file that
 * already exists unless OVERWRITE is set, then checks the HTTP status and content type. It streams
 * the body into a temporary file, sending throttled PROGRESS broadcasts, and then renames the
 * temporary file into place. Every outcome is a local broadcast named by a suffix of BROADCAST,
 * carrying all the request's extras plus any result extras. onDestroy() runs on the main thread
 * and sets the cancelled flag that the copy loop polls.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. The file is written under
 * TO_PATH + TEMP_SUFFIX and renamed when complete. Each broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). Stopping the service
 * during a download ends it in CANCELLED.
 */
public class FileDownloader extends IntentService {
    static final String TEMP_SUFFIX = ".tmp";
    private static final String BROADCAST = "com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.";
    /** Fewest milliseconds between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Written on the main thread by onDestroy() and read by the copy loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so a result extra with the same key replaces the request's
        // value.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
        String path = request.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH");
        String acceptHeader = request.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ACCEPT_HEADER");
        boolean overwrite = request.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(path);
        // An existing file without OVERWRITE is reported as DOWNLOADED at once, with no network
        // request.
        if (file.exists() && !overwrite) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        File tempFile = new File(path + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, and the
            // request ends in ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode() makes the connection. Any status other than 200 is reported as an
            // error naming the code and the uri.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + responseCode + " " + uri);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String contentType = connection.getContentType();
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(request, "Unacceptable content type " + mimeType + " " + uri);
                return;
            }
            // getContentLength() gives -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            broadcast(request, "DOWNLOADING", null);
            long count = 0;
            // Starting at 0 means the first chunk always sends PROGRESS; later chunks wait for 250
            // ms to pass.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[16384];
                int read;
                // The flag is checked before each read, so a read that is already blocking
                // finishes first.
                while (!cancelled && ((read = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, read);
                    count += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.PROGRESS_BYTES", count)
                                .putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are closed by this point, so the temporary file can be deleted or
            // renamed.
            if (cancelled) {
                tempFile.delete();
                broadcast(request, "CANCELLED", null);
            } else if (tempFile.renameTo(file)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                broadcastError(request, "Unable to write " + path);
            }
        } catch (IOException e) {
            // If the failure came before the temporary file was created, delete() just returns
            // false.
            tempFile.delete();
            broadcastError(request, e.toString());
        } finally {
            // This runs on every path, including the early returns for a bad status or content
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
