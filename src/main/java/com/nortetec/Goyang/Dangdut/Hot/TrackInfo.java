package com.nortetec.Goyang.Dangdut.Hot;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads the tags of the retriever's data source.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the file lacks, so any of these fields may be
		// null.
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
