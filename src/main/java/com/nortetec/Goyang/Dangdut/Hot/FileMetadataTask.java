/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and hands the resulting
 * TrackInfo to the listener on the main thread, or null when the source cannot be opened or read.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file at a path or address.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public FileMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source with a scheme is opened as an address through the overload that takes
			// request headers, here none; anything else is opened as a local path.
			if (uris[0].contains("://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			TrackInfo info = new TrackInfo(retriever);
			retriever.release();
			return info;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
