/*
 * Holds a playlist's metadata strings and track list, plus two ways to produce one. PlaylistFile
 * saves a playlist as one JSON object with a loadedAt stamp and loads it back. It checks a
 * volatile state, so another thread can cancel a load between chunks and between tracks.
 * PlaylistExpander copies metadata and builds tracks from parallel arrays, with the same kind of
 * cancellation. Only a load or expansion that was not cancelled publishes its result: the file
 * sets playlist and DONE, and the expander sets DONE.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile reads and writes one in the app's private
 * files, PlaylistExpander builds one from track arrays.
 */
public class Playlist {
    String id;
    String title;
    String summary;
    String key;
    String extra;
    String artwork;
    /**
     * The reference is final, so copies add to this list rather than replace it.
     */
    final List<Track> tracks = new ArrayList<>();

    /**
     * Track is immutable, so playlists built from one another can share Track objects.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist(final String id, final String artwork) {
        this.id = id;
        this.artwork = artwork;
    }

    /**
     * The playlist that playlistFile read.
     */
    Playlist(final PlaylistFile playlistFile, final Context context) {
        // Needs playlistFile.playlist to be set, which load() does only when it ends DONE. The new
        // list shares the Track objects.
        this(playlistFile.playlist.id, playlistFile.playlist.artwork);
        title = playlistFile.playlist.title;
        summary = playlistFile.playlist.summary;
        key = playlistFile.playlist.key;
        extra = playlistFile.playlist.extra;
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * A playlist stored as JSON in a private file, with the time loadedAt at which it was saved.
     * Loading runs on the service's worker thread; the service cancels it from the main thread
     * by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile FileState state = FileState.PENDING;
        long loadedAt;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is not a playlist leaves the
         * state FAILED and no playlist.
         */
        void load(final Context context, final String filename) throws IOException {
            // A load cancelled before it starts never opens the file and keeps the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after every chunk of up to 8192 bytes, so reading a
                // large file can stop early.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    content.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Content that is not a JSON object throws JSONException, and the load ends in
                // FAILED.
                JSONObject json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
                // optString(name, null) returns null for an absent optional field.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("artwork", null));
                loaded.title = json.optString("title", null);
                loaded.summary = json.optString("summary", null);
                loaded.key = json.optString("key", null);
                loaded.extra = json.optString("extra", null);
                // The tracks array and each track's file are required; if either is missing, the
                // load ends in FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                if (!isCancelled()) {
                    // loadedAt is read last and is required, so a file without it fails even when
                    // its tracks are fine. playlist and DONE are set together, and only after
                    // loadedAt is read.
                    loadedAt = json.getLong("loadedAt");
                    playlist = loaded;
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time as loadedAt.
         */
        void save(final Context context, final String filename) throws IOException {
            // loadedAt is taken before writing, so the object and the file carry the same time.
            state = FileState.RUNNING;
            loadedAt = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("loadedAt", loadedAt);
                // putOpt() leaves null fields out, and load() reads them back as null.
                json.putOpt("id", playlist.id);
                json.putOpt("title", playlist.title);
                json.putOpt("summary", playlist.summary);
                json.putOpt("key", playlist.key);
                json.putOpt("extra", playlist.extra);
                json.putOpt("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).putOpt("title", track.title)
                            .putOpt("description", track.description).putOpt("trackType", track.trackType));
                }
                json.put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // The JSONException is wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given metadata from track arrays, one track per index of files.
     * cancel() may come from another thread while tracks are added.
     */
    public static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        final String id;
        final String artwork;
        String title;
        String summary;
        String key;
        String extra;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(final String id, final String artwork) {
            this.id = id;
            this.artwork = artwork;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or an
         * ArrayIndexOutOfBoundsException is thrown; extra entries are ignored. For example, with
         * files of length 3 and a cancel after the first track, one track is kept and the state
         * stays CANCELLED.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                if (!isCancelled()) {
                    state = ExpandState.DONE;
                }
            }
            // Returns itself so that build() can be chained.
            return this;
        }

        Playlist build() {
            // build() uses whatever tracks were added, even after a cancel, so the caller must
            // check isCancelled() to detect a partial list.
            Playlist playlist = new Playlist(id, artwork);
            playlist.title = title;
            playlist.summary = summary;
            playlist.key = key;
            playlist.extra = extra;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            // This is a plain volatile write; addTracks() sees it before adding its next track.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
