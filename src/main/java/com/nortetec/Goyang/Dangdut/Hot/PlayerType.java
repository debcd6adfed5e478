package com.nortetec.Goyang.Dangdut.Hot;

/**
 * How a remote track is played: streamed from its address, or downloaded to the cache first.
 * Stored by name as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	/**
	 * The constants are stored by name, so renaming one makes a saved DEFAULT_PLAY_MODE
	 * unreadable.
	 */
	STREAM,
	DOWNLOAD
}
