/*
 * Drives the PlaylistManager service through Robolectric's ServiceController with SAVE, LOAD,
 * EXPAND and CANCEL intents, and checks the results in the local broadcasts it sends and in static
 * state: the current playlist, AudioService.playlist and the stored status. setUp clears both
 * static playlists and registers one receiver that collects every broadcast. run delivers its
 * intents to a single service instance, drains its worker looper and then the main looper, and
 * hands back and clears what arrived. Files saved by one run are read by later runs within the
 * same test, so the order of runs inside a test matters.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist service started as Android starts it, its results read from its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action name and broadcast name is built by appending to this prefix.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both playlists are static, so they are reset before each test to keep one test's
        // playlist from leaking into the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Broadcasts that carry the default category match the filter only if it lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String action, String filename) {
        // Naming the component makes the intent explicit, addressed to PlaylistManager.
        Intent intent = new Intent(PREFIX + action, null, RuntimeEnvironment.getApplication(), PlaylistManager.class);
        intent.putExtra(PlaylistManager.FILENAME, filename);
        return intent;
    }

    /** Delivers the intents to one service instance, runs its worker, then the broadcasts. */
    private List<Intent> run(Intent... intents) {
        // The controller is built with the first intent but only created; each intent is then
        // delivered by startCommand.
        ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            // Each delivery gets its own start id, 1, 2 and so on, and all are queued before the
            // worker runs, so a CANCEL listed first is seen before the LOAD or EXPAND behind it.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Queued intents run on the looper held in the service's field mServiceLooper, and only
        // when that looper is idled here.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers on the main looper, so it is idled only after the worker
        // has sent its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing makes each run return only the broadcasts it caused.
        List<Intent> received = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return received;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.STATUS_);
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "cover.png");
        playlist.title = "Album";
        playlist.summary = "All the songs";
        playlist.tracks.add(new Playlist.Track("song.mp3", "Song", "The song", "audio/mpeg"));
        return playlist;
    }

    private static Intent expandIntent() {
        Intent intent = intent("action.EXPAND", "expanded");
        // Passing resource ids lets the service read the tracks to add from the app's string
        // arrays.
        intent.putExtra(PlaylistManager.FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        return intent;
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackFresh() {
        PlaylistManager.setCurrentPlaylist(playlist("album1"));
        List<Intent> saved = run(intent("action.SAVE", "album1.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.get(0).getAction());
        // Clearing the playlist after saving means the load can only succeed by reading the file
        // back.
        PlaylistManager.setCurrentPlaylist(null);

        List<Intent> loaded = run(intent("action.LOAD", "album1.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
        assertEquals("album1", loaded.get(0).getStringExtra(PlaylistManager.PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Album", playlist.title);
        assertEquals("cover.png", playlist.artwork);
        assertEquals("The song", playlist.tracks.get(0).description);
        // A load also hands the very same object to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRejectsOldMissingAndUnnamedFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("album1"));
        run(intent("action.SAVE", "old.json"));
        // After a 20 ms sleep the file is older than the 10 ms maximum age set below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent load = intent("action.LOAD", "old.json");
        load.putExtra(PlaylistManager.MAX_AGE_MILLISECS, 10L);
        Intent stale = run(load).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        Intent missing = run(intent("action.LOAD", "missing.json")).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // An empty filename is a hard error with status ERROR_LOADING, not a PLAYLIST_NOT_LOADED
        // result.
        Intent unnamed = run(intent("action.LOAD", "")).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void expandAddsTheAppsTracksAndSaves() {
        PlaylistManager.setCurrentPlaylist(playlist("album2"));
        Intent expand = expandIntent();
        // With SAVE_AFTER_EXPANDING the expansion is followed by a save, giving PLAYLIST_SAVED as
        // the second broadcast.
        expand.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING, true);

        List<Intent> received = run(expand);

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("album2", expanded.id);
        assertEquals("Album", expanded.title);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // The expanded playlist keeps its id and title, and its track count matches the length of
        // the files array.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertSame(expanded, AudioService.playlist);
        // The save after expanding wrote to the filename "expanded", which this load reads back.
        Intent loaded = run(intent("action.LOAD", "expanded")).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(files.length, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void withoutPlaylistExpandAndSaveFail() {
        // setUp left no current playlist, so both expand and save fail with an error status.
        Intent expand = run(expandIntent()).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", status(expand));

        Intent save = run(intent("action.SAVE", "none.json")).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", status(save));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() {
        PlaylistManager.setCurrentPlaylist(playlist("album3"));
        run(intent("action.SAVE", "album3.json"));

        // The CANCEL queued first makes the LOAD behind it report CANCELLED_LOADING instead of
        // loading.
        Intent load = run(intent("action.CANCEL", null), intent("action.LOAD", "album3.json")).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", status(load));

        Intent expand = run(intent("action.CANCEL", null), expandIntent()).get(0);
        assertEquals("CANCELLED_EXPANDING", status(expand));
        // The cancelled expansion leaves the saved playlist as it was.
        assertEquals("album3", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void otherComponentsReadTheStatus() throws Exception {
        // Text that is not a playlist is written to the app's private files, where the LOAD reads
        // it.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent broken = run(intent("action.LOAD", "broken.json")).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", status(broken));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isSaving(app));
        assertFalse(PlaylistManager.isExpanding(app));
        // A failed load leaves no current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());

        // a running expansion counts as loading and as saving
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString(PlaylistManager.STATUS, "EXPANDING").commit();
        // The status is written straight into the shared preferences named by PREFIX without its
        // last character, and the checks below read it from there with no service running.
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isSaving(app));
        assertTrue(PlaylistManager.isExpanding(app));
    }
}
