/*
 * Lists the loading, expanding and saving phases of a playlist, each with an in-progress state and
 * its done, error or cancelled outcomes.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

/**
 * States of PlaylistManager, stored by name in its shared preferences and sent in the STATUS_
 * extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
