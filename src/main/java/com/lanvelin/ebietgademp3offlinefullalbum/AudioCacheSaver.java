package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name and reports SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent response = new Intent("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
