package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Receives the tags read from a track, on the main thread.
 */
public interface TrackInfoListener {
	/**
	 * @param info The tags, null when the track cannot be read.
	 */
	void onTrackInfo(TrackInfo info);
}
