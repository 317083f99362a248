/*
 * Stored by name, so renaming or removing a constant makes valueOf throw IllegalArgumentException
 * for a name already saved in preferences.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Status of a playlist manager. The managers store it in their preferences by name() and read
 * it back with valueOf, and send the name along with their broadcasts.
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
