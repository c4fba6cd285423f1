/*
 * Receives each playlist that PlaylistManager's worker thread loads or expands. Both calls
 * overwrite the same static field, so the latest one wins, and volatile makes that write visible
 * to other threads.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

/**
 * The player's side of the playlist service: it keeps the playlist last loaded or expanded as the
 * one to play. The player itself is not part of this code.
 */
public class AudioService {

    /** The playlist the player plays; null until one is loaded or expanded. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
