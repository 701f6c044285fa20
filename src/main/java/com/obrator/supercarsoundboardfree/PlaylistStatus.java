package com.obrator.supercarsoundboardfree;

/**
 * Where a playlist manager stands, stored by name in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /** No status stored yet. */
    UNKNOWN,
    LOADING,
    /** The stored playlist was young enough and has been read. */
    FRESH,
    /** The stored playlist is older than the maximum age, or dated in the future. */
    STALE,
    /** There is no stored playlist. */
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
