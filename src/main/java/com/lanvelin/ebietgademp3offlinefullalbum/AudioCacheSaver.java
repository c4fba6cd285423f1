/*
 * Runs on the IntentService worker thread as a foreground service. It looks up the map that
 * AudioCacheService has registered under the requested name and writes it with
 * AudioCacheMap.write() to the app-private file of that name. Every request ends with exactly one
 * local broadcast carrying the outcome.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name and reports SAVED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel
     * that AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        // The saver and the updater both use this notification, each under its own notification
        // id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any request is handled.
        startForeground(R.id.audio_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // A name with no registered map is reported as ERROR, and the file is not touched.
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent response = new Intent("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
