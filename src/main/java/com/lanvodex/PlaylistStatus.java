/*
 * Names each phase of loading, expanding and saving a playlist, with the outcomes each phase can
 * end in.
 */
package com.lanvodex;

/**
 * What the playlist manager is doing or last did; stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
