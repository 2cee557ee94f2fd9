package com.mivorio.dev742675.app874712;

/**
 * State of a PlaylistManager's load, expand or save. The PlaylistManagers store and broadcast the
 * constant names, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
