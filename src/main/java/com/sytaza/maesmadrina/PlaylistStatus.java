/*
 * Stored by name, so renaming or removing a constant makes saved values unreadable. The first
 * group describes loading a saved list; the later groups describe expanding and saving.
 */
package com.sytaza.maesmadrina;

/**
 * Status of the playlist manager: what it is doing or how its last job ended. Persisted by name
 * in its preferences and sent with its error broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved list was loaded and is younger than the maximum age. */
    FRESH,
    /** The saved list is older than the maximum age and was not loaded. */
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
