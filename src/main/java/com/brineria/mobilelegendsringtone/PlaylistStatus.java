package com.brineria.mobilelegendsringtone;

/**
 * What a playlist manager is doing or last did. The names are stored in the managers'
 * preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant breaks stored and broadcast values. Reordering does not,
     * since names are kept and ordinals are not.
     */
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
