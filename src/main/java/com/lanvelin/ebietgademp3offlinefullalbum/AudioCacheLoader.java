/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named private file
 * into a fresh map sized by AudioCacheService.defaultCacheSize() and passes a fully read map to
 * AudioCacheService.registerCache(). Every request ends with exactly one local broadcast, whose
 * action suffix names the outcome.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
        String result;
        // The map has no delete listener, so if reading evicts entries, their files are deleted
        // without anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            // Registration happens only after read() returns, so a map that failed halfway is
            // never registered.
            AudioCacheService.registerCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent response = new Intent("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is passed back as a boolean, and it is false when the request did not
        // carry it.
        response.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
