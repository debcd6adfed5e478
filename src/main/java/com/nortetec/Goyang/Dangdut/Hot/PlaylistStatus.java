package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Progress of a playlist manager's work, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or removing a constant makes a status already stored under the old name unreadable.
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
