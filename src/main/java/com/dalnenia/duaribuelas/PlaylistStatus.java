package com.dalnenia.duaribuelas;

/**
 * The status of {@link Audio476406_PlaylistManager}, stored in its shared preferences so that it
 * can be read while the service isn't running.
 */
public enum PlaylistStatus {
	/**
	 * Loading, saving and expanding each have an in-progress value, a done value and an error
	 * value; loading and expanding also have a cancelled value.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
