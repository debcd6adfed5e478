package com.nortetec.Goyang.Dangdut.Hot;

/**
 * The audio cache as AudioCacheService keeps and offers it: one CacheItem per remote URI, with
 * the path of its file in the cache folder, its download progress and its status.
 */
public interface CacheStore {

	/** The folder that holds the downloaded files. */
	String getCacheFolder();

	/** The item for a URI, or an empty one when there is none. */
	CacheItem getItem(String fromURI);

	/**
	 * Unlike getItem, this tells an absent URI from one that has an item.
	 */
	boolean hasItem(String fromURI);

	/** Whether the URI's file has been downloaded. */
	boolean isCached(String fromURI);

	/**
	 * This is kept apart from the status, which after the download may move on to a player status
	 * such as PLAYING or PAUSED.
	 */
	void setDownloaded(String fromURI, boolean isDownloaded);

	void setProgress(String fromURI, int progress);

	CacheItem.CacheState getStatus(String fromURI);

	/** Sets the status and reports it to the status listener. */
	void setStatus(String fromURI, CacheItem.CacheState state);

	void setProgressAndStatus(String fromURI, int progress, CacheItem.CacheState state);

	void setPath(String fromURI, String path);

	/** The stored path of the URI's file, empty when none is stored. */
	String getPath(String fromURI);

	/** The path of the URI's file while it is written. */
	String getTempPath(String fromURI);

	/** A new path in the cache folder for the URI's file. */
	String createPath(String fromURI);

	/** The listener told of each status set; null for none. */
	void setStatusListener(CacheStatusListener listener);
}
