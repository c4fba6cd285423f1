/*
 * Runs on the IntentService worker thread as a foreground service. It takes the map registered
 * under the cache file name, or builds one from that file. It then marks the key as downloaded and
 * retained at the given path and writes the whole map back to the file. The outcome goes out as
 * one local broadcast that repeats every extra of the request.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvelin.ebietgademp3offlinefullalbum.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download, KEY (the uri) at PATH, in the cache file AUDIO_CACHE_FILENAME: in
 * its registered map when there is one, else in the file's content. It writes the file and reports
 * SAVED or ERROR with the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_update_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.KEY");
        String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.PATH");
        String result;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            // Without a registered map, the file's content goes into a new map that is never
            // registered, so the change reaches only the file.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Path and retained are set before the status, so a status listener on a registered
            // map already sees the finished entry.
            map.setPath(key, path);
            map.setRetained(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // The map is written even when it is registered, so the file and the map agree.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent response = new Intent("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
