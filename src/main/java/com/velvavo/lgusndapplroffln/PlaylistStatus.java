package com.velvavo.lgusndapplroffln;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences and sent
 * with its NOT_LOADED and ERROR broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored, so renaming or removing a constant breaks statuses that are already
	 * saved.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
