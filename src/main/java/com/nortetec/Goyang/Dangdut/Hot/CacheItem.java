package com.nortetec.Goyang.Dangdut.Hot;

/**
 * One remote file in the audio cache: whether it is downloaded, where it is kept, how far its
 * download is and the status the cache service and the screens give it.
 */
public class CacheItem {

	/** The statuses of a cache item: its download's, then its player's. */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;
	/**
	 * Empty rather than null when no path is stored.
	 */
	public String path = "";

	/** An item for a URI the cache does not hold: not downloaded, no path, status NONE. */
	public static CacheItem empty() {
		// A new object on each call, so changing it affects no other caller.
		return new CacheItem();
	}
}
