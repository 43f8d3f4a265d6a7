package com.zenvomex.RKelly;

/**
 * Status of Audio136028_PlaylistManager, stored by name in its shared preferences and sent with
 * its broadcasts.
 */
public enum ManagerStatus {
	/**
	 * Stored by name, so renaming a constant makes saved values unreadable.
	 */
	UNKNOWN,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	NOT_FOUND,
	STALE,
	FRESH,
	EXPANDING,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	EXPANDED,
	SAVING,
	ERROR_SAVING,
	SAVED
}
