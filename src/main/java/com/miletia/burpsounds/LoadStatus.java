/*
 * Lists the states the playlist manager reports for its last load, expand or save. The constant
 * names, not their order, are what gets stored and sent.
 */
package com.miletia.burpsounds;

/**
 * The status of the playlist manager's last load, expand or save. The names are stored in
 * preferences and sent in broadcasts, so they must not be renamed.
 */
public enum LoadStatus {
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
