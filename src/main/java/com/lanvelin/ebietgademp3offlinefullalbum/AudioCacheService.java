/*
 * Runs as an Android service that keeps one in-memory audio cache map for the current cache file
 * name, downloads audio files into it and keeps it persisted through helper services. Commands
 * arrive as intents in onStartCommand or through the binder returned by onBind. Downloads go to
 * FileDownloader, loads to AudioCacheLoader and saves to AudioCacheSaver, and results come back as
 * local broadcasts. Four inner receivers turn those broadcasts into status changes and the
 * service's own AudioCache broadcasts. A static registry keyed by cache file name holds maps that
 * can be looked up by name, while loader and saver intents carry only that name. The foreground
 * notification stays up while activeDownloads is above zero, and when the count reaches zero any
 * unsaved changes are saved.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanvelin.ebietgademp3offlinefullalbum.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by forwarding each query and update to the current cacheMap, and
 * answers with neutral values (false, an empty string, CacheItem.empty()) while no map is set, as
 * after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Passed to every AudioCacheMap this service creates: the field initializer, onCreate and
     * switchCache all use it.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the
     * process. It is created lazily by registerCache, so getCache treats null as empty.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters null
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty until switchCache runs. While it is empty, saveIfChanged starts no saver,
     * registerCache ignores it, and the LOAD_CACHE and SAVE_CACHE fallbacks have nothing to fall
     * back to.
     */
    String currentFileName = "";
    /**
     * Set in onCreate. Every broadcast and receiver in this class goes through it, so events stay
     * inside the app process, and no broadcast method may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * hasChanges() compares these. Every status change and adopted load stamps lastChangeTime, and
     * only a SAVED result stamps lastSaveTime, with the time its saver was started
     * (saveStartTime), so a change made while the saver writes still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Raised by startForegroundNotification and lowered on each finish of a relevant or pending
     * download, clamped at zero. Example: with 2 started and 1 done the count is 1 and the
     * notification stays; the next finish gives 0, which saves changes and calls
     * stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. download() uses it to ignore duplicates, and the receivers
     * use it to decide whether a finish lowers activeDownloads. Null stands for empty: the set is
     * created on the first add and set back to null whenever a removal empties it, so readers go
     * through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the loader run whose CANCELLED, FILE_NOT_FOUND or ERROR result gets reported.
     * loadCache skips a name equal to it, so a second load of the same name is not started while
     * the first is unanswered.
     */
    private String loadingFileName;
    /**
     * A single slot. Starting a save for another name overwrites it, after which the earlier run's
     * SAVED no longer matches and does not stamp lastSaveTime.
     */
    private String savingFileName;
    private String pendingLoadFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheController.StatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. A deletion the map reports becomes a
     * DELETED broadcast, or an ERROR broadcast carrying a localized message with the path. It is
     * declared before cacheMap because field initializers run in textual order; placed after it,
     * the map would receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, result) -> {
        if (result) {
            broadcastDeleted(uri, path);
        } else {
            String message = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(uri, message);
        }
    };

    /**
     * Map for currentFileName, replaced by switchCache and by a merging LOADED. Its statusListener
     * is attached in onCreate and not here, because cacheStatusListener is declared further down
     * and is still null when this initializer runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Adds or replaces the entry for fileName, or removes it when the map is null. A null or empty
     * name is ignored. startSaver registers the map it is about to save, and switchCache registers
     * a fresh map before requesting a load into it.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply() writes to disk asynchronously, so the call returns at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call counts one more active download before startForeground. The same notification id
     * is reused, so repeated calls replace the one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a null or empty name, a null map, and a name whose saver is already awaited, so
     * repeated saves of one name collapse into one run. The intent carries only the file name, and
     * the map is registered under that name just before. startForegroundService is used because
     * Android O and later restrict background service starts.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && (!fileName.equals(savingFileName))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saverIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so edits made while it writes stay newer than the
            // lastSaveTime it will set.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Called when activeDownloads reaches zero and from onDestroy. With an empty currentFileName,
     * startSaver ignores the request, so nothing is saved before switchCache has named the cache.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by download() in place of starting a transfer. It carries the same FROM_URI and TO_PATH
     * extras as DOWNLOADED, so listeners can read both the same way.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond the saver started
     * (both 500, say) counts as saved. Before any change both values are 0, so a new service
     * reports no changes.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one builder on first use and returns that same instance afterwards. Callers change
     * its content text and progress, and those settings carry into later build() calls. It uses
     * the "audio_cache" channel created in onCreate; before Android O the channel id is ignored.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a uri that is already present leaves the set unchanged, so a DOWNLOADING broadcast
     * after download() for the same uri still leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds the current entries
     * into another file's map, while a plain LOADED is applied only for currentFileName. CANCELLED
     * and failures are reported only when they match loadingFileName, which they then clear.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Stays false unless a registered map for another name was found, so a merge that
                // finds nothing sends no LOADED and stamps no change.
                boolean mergedAndDeleted = false;
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                if ((name != null) && (name.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the current cache into the loaded one, then drop the loaded cache file
                        if ((name.length() > 0) && (!name.equals(currentFileName))) {
                            AudioCacheMap otherMap = AudioCacheService.getCache(name);
                            if (otherMap != null) {
                                // Listeners are attached before the map becomes current, so its
                                // later status changes and deletions reach this service just as
                                // the old map's did.
                                otherMap.deleteListener = deleteListener;
                                otherMap.statusListener = cacheStatusListener;
                                // The merge is skipped when both references are the same object,
                                // so a map is never merged into itself.
                                if ((otherMap != cacheMap) && (cacheMap != null)) {
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                // The merged map is stored under the current name, and the entry
                                // under the loaded name is removed below, leaving the registry
                                // with one entry for it.
                                registerCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the asynchronous delete is
                                // dropped by the empty callback.
                                File cacheFile = getFileStreamPath(name);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                FileDeleteTask fileDeleteTask;
                                if (cacheFile.exists()) {
                                    fileDeleteTask = new FileDeleteTask( (boolean result) -> {
                                    });
                                    fileDeleteTask.execute(new String[]{cacheFilePath});
                                }
                                // Flags the merged-away name as not found in preferences, whether
                                // or not its file existed.
                                markNotFound(AudioCacheService.this, name);
                                AudioCacheMap map = getCache(name);
                                if (map != null) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(name);
                                    }
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else {
                        // A plain LOADED for any other name is not applied.
                        if (name.equals(currentFileName)) {
                            // switchCache adopts the map the loader registered under name and
                            // merges the current entries into it. If no map is registered, it
                            // creates one and calls loadCache. That call starts nothing while
                            // loadingFileName still equals name, because the field is cleared only
                            // after this line.
                            switchCache(name, true);
                            if (name.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Adopting a loaded map counts as a change, so the map is saved back
                            // once downloads finish or the service is destroyed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                // Only the awaited load is reported. A late result from an earlier run under
                // another name is dropped.
                if ((name != null) && (name.equals(loadingFileName))) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only flagged in preferences. No error is
                // broadcast and loadingFileName is kept.
                if (merge) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if ((name != null) && (name.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are not reported.
                if (!merge) {
                    if ((name != null) && (name.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each result clears savingFileName only when the name matches, so a new save for that name
     * can start afterwards. Only SAVED moves lastSaveTime, so CANCELLED and ERROR leave the
     * changes counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                if ((name != null) && (name.equals(savingFileName))) {
                    // Example: the saver starts at 1000, an edit comes at 1200, and SAVED arrives
                    // at 1500. lastSaveTime becomes 1000, and 1200 > 1000 keeps hasChanges() true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(name);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                if ((name != null) && (name.equals(savingFileName))) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
                if ((name != null) && (name.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under any given name, not only currentFileName. Through startSaver,
     * that name also becomes a registry key for this map.
     */
    void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * These forwarding setters do nothing once cacheMap is null, as after onDestroy.
     */
    public void setProgress(String uri, int progressCount) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progressCount);
        }
    }

    public void setProgress(String uri, int progressCount, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progressCount, status);
        }
    }

    public void setStatus(String uri, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Called both for local completions and for AudioCacheUpdater results, so listeners may see
     * DOWNLOADED for a uri recorded in another cache file.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets things up in the order later code needs: the broadcast manager before any receiver
     * registration, the notification channel before any foreground notification, and the map's
     * status listener before a download can change a status. Each receiver is registered only
     * while its field is null, so it is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here, before download() or deleteCachedFile() can call ConnectivityUtil.isOnline().
        ConnectivityUtil.context = getApplicationContext();
        notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. IMPORTANCE_LOW shows progress without
        // sound, and the channel is hidden on the lock screen with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared AudioCacheMap.emptyMap is replaced by a fresh map of the
        // default size before the listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before saving, so the final saver's result never reaches this
     * instance. saveIfChanged must run before cacheMap is cleared because it saves that map; if a
     * save starts, the map also stays in the static registry under currentFileName.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map that outlives the service in the registry from
            // calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM are accepted and do nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.START")) {
        } else if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY", false);
            // The receivers send an AUTOPLAY_INTENT only when one arrives with AUTOPLAY true in a
            // downloader DOWNLOADED or an updater SAVED broadcast.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
            deleteCachedFile(uri);
        } else if (action.equals("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            // Unlike saveIfChanged, this path can save under a name other than currentFileName.
            // With ONLY_IF_CHANGED set, the save is skipped while hasChanges() is false.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (hasChanges())) {
                saveCache(fileName);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public void setRetained(String uri, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setRetained(uri, retained);
        }
    }

    /**
     * A generic error with an empty FILE extra. The downloader ERROR branch sends the same action
     * with its message in FILE, and broadcastErrorMessage uses ERROR_MESSAGE plus the uri in FILE,
     * so listeners must check both extras.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null uri and whenever no download is pending.
     */
    boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for completions
     * belonging to another cache file. Only SAVED broadcasts DOWNLOADED. For a uri still in
     * pendingDownloads, each result also removes the uri and lowers activeDownloads, saving and
     * leaving the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When the uri is no longer pending, DOWNLOADED is still broadcast, but the
                    // active count is left alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: from 1 active this gives 0, so the map is saved if changed and
                        // the notification removed. From 0 it gives -1, which is clamped back to 0
                        // with the same effect.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shorthand with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file on disk, or when
     * a download was started. Returns false for a null map, a null or empty uri, or when the
     * device is offline and the uri is not served from the cache. A duplicate request returns
     * before any status change.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) ) {
            // A cached entry whose file has vanished falls through to a fresh download, as does
            // any request with overwrite set.
            if ((!overwrite) && (cacheMap.isCached(uri))) {
                String path = cacheMap.getFilePath(uri);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(uri, CacheStatus.READY);
                    broadcastAlreadyCached(uri, path);
                    return true;
                }
            }
            // An offline request changes no status and starts nothing.
            if (ConnectivityUtil.isOnline()) {
                cacheMap.setStatus(uri, CacheStatus.QUEUED);
                // The cache directory and any parents are created. The result of mkdirs is
                // ignored; it is false when the directory already exists.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String partialName = cacheMap.getPartialPath(uri);
                // TO_PATH below is read after setPath has stored the partial path for this uri.
                cacheMap.setPath(uri, partialName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI", uri);
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares the AUDIO_CACHE_FILENAME of each downloader
                // broadcast with currentFileName to decide whether it is relevant.
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground count is raised only here, for a download that is started. Each
                // later DOWNLOADED, CANCELLED or ERROR for a pending uri lowers it by one.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                startService(intent);
                // The uri is recorded after the start, and from then on a second download() for it
                // returns true at once.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string while no map is set.
     */
    @Override
    public String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Only starts the loader and records loadingFileName. The map is switched later, in the loader
     * receiver on LOADED, and only when the name equals currentFileName at that time.
     */
    void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns false when offline, without a map, for an empty uri, or when the uri is not cached;
     * otherwise true, even when the path is empty and nothing is done. An existing file is deleted
     * asynchronously, and the entry is reset (not retained, READY) with a DELETED broadcast only
     * on success. A file that is already missing is reset at once with no broadcast.
     */
    public boolean deleteCachedFile(final String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && (ConnectivityUtil.isOnline())) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // cacheMap is read when the callback runs, so the reset goes
                                    // to whichever map is current at that moment.
                                    cacheMap.setRetained(uri, false);
                                    cacheMap.setStatus(uri, CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(uri, message);
                                }
                            }
                        });
                        fileDeleteTask.execute(new String[]{path});
                    } else {
                        cacheMap.setRetained(uri, false);
                        cacheMap.setStatus(uri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty(), so callers get an item object even when no map is set.
     */
    public CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        } else {
            return false;
        }
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    public String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        } else {
            return "";
        }
    }

    public String getTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        } else {
            return "";
        }
    }

    /**
     * mergeAndDelete only decides whether the current entries are merged into an already
     * registered map; no file is deleted here. currentFileName is updated in both branches, so the
     * loader receiver accepts a later plain LOADED for fileName.
     */
    void switchCache(String fileName, boolean mergeAndDelete) {
        AudioCacheMap otherMap = AudioCacheService.getCache(fileName);
        if (otherMap == null) {
            // With nothing registered, the fresh map is registered first and then a load of
            // fileName is requested.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            otherMap.deleteListener = deleteListener;
            otherMap.statusListener = cacheStatusListener;
                if (mergeAndDelete && (cacheMap != null) && (otherMap != cacheMap)) {
                    otherMap.mergeFrom(cacheMap);
                }
            cacheMap = otherMap;
        }
        currentFileName = fileName;
    }

    /**
     * Attached to each map this service uses. Every status change stamps lastChangeTime,
     * broadcasts STATUS_CHANGE, and is forwarded to statusListener when one is set.
     */
    private CacheController.StatusListener cacheStatusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChanged(uri, status);
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * A broadcast is relevant when its AUDIO_CACHE_FILENAME equals currentFileName. Other
     * broadcasts are still applied when the current map already contains the uri, but they lower
     * activeDownloads only when the uri is pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a" after the service switched to "b" is not
            // relevant. Its completion is applied locally only if map "b" contains the uri, and it
            // is handed to AudioCacheUpdater for "a" in either case.
            boolean relevant = ((audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName)));
            if ("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((relevant) || (cacheMap.contains(uri))) {
                        String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
                        // Recording the uri here also covers downloads that download() did not
                        // start, so their completion lowers activeDownloads; the clamp at zero
                        // absorbs a count that was never raised.
                        addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a plain if, not else if, but the actions are distinct, so at most one branch
            // runs per broadcast.
            if ("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((relevant) || (cacheMap.contains(uri))) {
                        String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH");
                        cacheMap.setRetained(uri, true);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the uri is removed below; after the removal isPending
                        // would always be false.
                        boolean isMyDownload = relevant || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (isMyDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map contained the uri, so such a download is
                    // recorded both here and in its own cache file.
                    if (!relevant) {
                        // Downloaded for another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0)) {
                            if ((uri != null) && (uri.length() > 0)) {
                                if ((path != null) && (path.length() > 0)) {
                                    Intent updaterIntent = new Intent("com.lanvelin.ebietgademp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras are copied, then KEY and PATH are
                                        // added. The updater receiver reads KEY, PATH, AUTOPLAY
                                        // and AUTOPLAY_INTENT from the updater's SAVED broadcast.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updaterIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.KEY", uri);
                                    updaterIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((relevant) || (cacheMap.contains(uri))) {
                        long count = intent.getLongExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.TO_PATH");
                        String message = "";
                        if (path != null) {
                            message = path;
                            // Shows only the last path segment, trying '/' first and then '\'.
                            // Example: "/a/b/track.mp3" gives i = 4, then 5, and the text
                            // "track.mp3". A path with no separator is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                i++;
                                message = path.substring(i);
                            }
                        }
                        // The byte counts are cast to int, so they stay exact only up to
                        // Integer.MAX_VALUE. With total and count both 0, the builder shows no
                        // progress bar.
                        Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) total, (int) count, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((relevant) || (cacheMap.contains(uri))) {
                        // Cancellations and errors are stored as statuses for relevant or
                        // contained uris, but only relevant or pending ones lower activeDownloads.
                        cacheMap.setStatus(uri, CacheStatus.CANCELLED);
                        if ((relevant) || (isPending(uri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lanvelin.ebietgademp3offlinefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((relevant) || (cacheMap.contains(uri))) {
                        cacheMap.setStatus(uri, CacheStatus.ERROR);
                        // A message from the downloader goes into FILE, not ERROR_MESSAGE. Without
                        // a message, the generic error with an empty FILE is sent.
                        String message = intent.getStringExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if ((relevant) || (isPending(uri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent for plain loads of currentFileName and for merges. In the merge case FILENAME is the
     * merged-away name, not currentFileName.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item uri is sent in the FILE extra.
     */
    void broadcastStatusChanged(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // name() sends the constant's name, which CacheStatus.valueOf can turn back into the enum.
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.STATUS", status.name());
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletions, with the uri in FILE and the localized text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra does not tell which.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ebietgademp3offlinefullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ebietgademp3offlinefullalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
