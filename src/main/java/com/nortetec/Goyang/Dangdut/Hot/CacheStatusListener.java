package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Told each time a cache item's status is set.
 */
public interface CacheStatusListener {
	/**
	 * fromURI is the remote URI the item is kept under, not its local path.
	 */
	void onStatusChanged(String fromURI, CacheItem.CacheState state);
}
