/*
 * Processes LOAD, EXPAND and SAVE requests one after another on the IntentService worker thread,
 * all centred on one static current playlist. LOAD reads a saved file and, if it is fresh enough,
 * makes it current. EXPAND builds a new playlist from the current one's metadata and from
 * string-array resources. SAVE writes the current playlist to a file. Each step goes through
 * setStatus(), which writes both a volatile field used for broadcasts and the preference that
 * readStatus() serves to others. CANCEL is acted on in onStartCommand() on the main thread: it
 * flags the running PlaylistFile or PlaylistExpander and stops the service.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that handles (in onHandleIntent()) work requests to load, expand and save playlists,
 * and reports the outcome through local broadcasts. The current status is also stored in the shared
 * preferences, so that other components can query it (see isLoading(), isExpanding(), isSaving()).
 * A CANCEL request is handled in onStartCommand(): it flags the running task as cancelled and stops the service.
 */
public class PlaylistManager extends IntentService {

    /**
     * Key of the status entry in the shared preferences file; the extra that carries the status in
     * broadcasts is STATUS_.
     */
    static final String STATUS = "STATUS";
    /**
     * Action and broadcast names are getPrefix() plus a suffix, while extra names use a separate
     * fixed prefix.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String MAX_AGE_MILLISECS = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String SAVE_AFTER_EXPANDING = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Name of the shared preferences file that saveStatus() writes and readStatus() reads.
     */
    private static final String PLAYLIST_MANAGER = "com.lanvelin.ebietgademp3offlinefullalbum.Audioplayer_1592951342_312573d240.PlaylistManager";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String TRACK_TYPES_RES_ID = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String FILENAME = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_ID = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS_ = "com.lanvelin.ebietgademp3offlinefullalbum.PlaylistManager.extra.STATUS";
    /**
     * Shared by failed saves and expansions, a missing load filename, and every cancellation;
     * receivers tell them apart by the STATUS_ extra.
     */
    static final String ERROR = getPrefix() + "broadcast.ERROR";
    static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries FILENAME and the loaded playlist's id as PLAYLIST_ID; receivers get the playlist
     * itself through getCurrentPlaylist().
     */
    static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in int arithmetic before widening to long.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Static, so the playlist outlives each service instance; the service is destroyed whenever
     * its queue drains. Callers read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread. They must see each other's writes to these
     * fields.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so once a CANCEL arrives every later request handled by this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Starts as UNKNOWN for each new instance, while the preference keeps the last value across
     * instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate(), so it is ready before any request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor for work service. Note that
     * all the effective work of the IntentService is carried out by onHandleIntent().
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that carries LOAD and the file name.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intentLoad = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intentLoad.putExtra(FILENAME, filename);
        // The cast stores the extra as a long. getLongExtra() does not read an int extra and would
        // fall back to the one-day default. A value of 0 turns the age check off.
        intentLoad.putExtra(MAX_AGE_MILLISECS, (long) 0); // force load
        return intentLoad;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // A stored name that is not a PlaylistStatus constant makes valueOf() throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // The static action constants call this while the class is being initialised.
        return "com.lanvelin.ebietgademp3offlinefullalbum.Audioplayer_1592951342_312573d240.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE start from. It is a static field, shared by every
     * instance.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null, and
     * the status says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand() and onDestroy() can flag this
        // very load as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancellation the playlist stays null and the status stays LOADING. The caller
                // then decides what to report. A FAILED read is ERROR_LOADING.
                if (!playlistFile.isCancelled()
                ) {
                    if (!(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
                    ) {
                        // For example, with maxAgeMillisecs 3,600,000 and a file saved 30 minutes
                        // earlier, the age is 1,800,000 and the playlist is FRESH.
                        long age = now - playlistFile.loadedAt;
                        // With the default one-day limit, a file loaded 25 h ago is STALE. A
                        // negative age (loadedAt later than now) is also STALE. maxAgeMillisecs <=
                        // 0 accepts any age.
                        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before onHandleIntent()
                            // checks for a cancel.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is stored before writing, so isSaving() and onDestroy() see it during the
            // save.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a cancel arriving now finds this save rather than an
            // earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after SAVED is stored, so a receiver that reads the preference
                    // sees SAVED.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // broadcastError() sends the status field, so the status is set first.
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcasts and onDestroy(); the preference feeds readStatus() in other
     * components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intentResponse = new Intent();
        intentResponse.setAction(ERROR);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus() before this.
        intentResponse.putExtra(STATUS_, status.name());
        // Null names and ids are left out, so receivers must allow for either extra to be missing.
        if (filename != null) intentResponse.putExtra(FILENAME, filename);
        if (playlistId != null) intentResponse.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentResponse);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intentResponse = new Intent();
        // There is no status extra here; the preference already holds SAVED when this is sent.
        intentResponse.setAction(PLAYLIST_SAVED);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        intentResponse.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intentResponse);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Each of these checks reads the preference again, so it reflects the latest committed
        // status from any instance.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, because an expansion may also end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, because it may end with savePlaylist().
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The status is stored by constant name, which readStatus() turns back into a
                // constant with valueOf().
                editor.putString(statusKey, status.name());
                // Synchronous on the worker thread, so readStatus() sees the new value once
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers broadcasts only within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted. Only a pending or running load is flagged cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING
            ) {
            // A load that has already ended DONE or FAILED is left unchanged.
            if (playlistFile != null
                    && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)
            ) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; // request cancellation
            }
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the worker thread, one intent at a time, so requests never overlap.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading() is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without the extra, a file older than one day is rejected as STALE.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY); // default: one day
                Playlist playlist = null;
                // An empty filename is treated the same as a missing one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns. A cancel flagged meanwhile wins even if a
                    // playlist was built, and currentPlaylist is then left unchanged.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())
                    ) {
                        // CANCELLED_LOADING replaces whatever STALE, NOT_FOUND, ERROR_LOADING or
                        // FRESH the load may have set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Only a FRESH playlist reaches this branch.
                        Intent intentResponse = new Intent();
                        intentResponse.setAction(PLAYLIST_LOADED);
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers calling getCurrentPlaylist() get
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        intentResponse.putExtra(FILENAME, filename);
                        // The id comes from the file and may be null.
                        intentResponse.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentResponse);
                    } else {
                        Intent intentResponse = new Intent();
                        intentResponse.setAction(PLAYLIST_NOT_LOADED);
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        intentResponse.putExtra(STATUS_, status.name());
                        intentResponse.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(intentResponse);
                    }
                } else {
                    // A null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding(), isLoading() and isSaving() all report true while
                // the tracks are built.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion works on the playlist left by an earlier load, expand or
                // setCurrentPlaylist(). Without one it ends in ERROR_EXPANDING with no ids.
                Playlist source = getCurrentPlaylist();
                if (source != null) {
                    // Captured for the broadcasts below.
                    final String sourceId = source.id;
                    // A missing extra gives id 0, which getStringArray() rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started is reported without
                    // reading any resources.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Only the id and artwork go through the constructor; the remaining
                            // metadata is copied below.
                            expander = new Playlist.PlaylistExpander(source.id, source.artwork);
                            if (expander != null) {
                                // The other three arrays must be at least as long as files, as
                                // addTracks() requires.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = source.title;
                                expander.summary = source.summary;
                                expander.key = source.key;
                                expander.extra = source.extra;
                                // build() makes the playlist even when a cancel stopped
                                // addTracks() partway, and the check below discards that result.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while the tracks are added is reported here instead of
                    // the result.
                    if (expander != null && expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The player receives the playlist before the current playlist is
                            // replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            Intent intentResponse = new Intent();
                            intentResponse.setAction(PLAYLIST_EXPANDED);
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            // The id is the source's, because the expander copied it.
                            intentResponse.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intentResponse);
                            // The save follows the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourceId);
                        }
                    }
                } else {
                    // With no current playlist, both the filename and the id extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME);
                // savePlaylist() sets SAVING again and then ends in SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the CANCEL arrives, not after the queued
                // work. This is what lets it reach the task currently running on the worker
                // thread.
                cancelRequested = true;
                // Whichever PlaylistFile is in the field, load or save, gets flagged. save() never
                // checks the flag, so a save still completes.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    // The check in addTracks() stops the expander before its next track.
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, which leads to onDestroy() on
                // the main thread.
                stopSelf();
            }
        }
        // Also queues the intent. A CANCEL reaching onHandleIntent() does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
