package com.zenvomex.RKelly;

/**
 * How tracks are played, stored by name under the default preference "DEFAULT_PLAY_MODE".
 */
public enum PlayerType {
	/**
	 * Stored by name, so renaming a constant loses the saved choice.
	 */
	STREAM,
	DOWNLOAD
}
