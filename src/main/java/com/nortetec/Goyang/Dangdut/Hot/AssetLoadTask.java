/*
 * Reads the tags of one asset track with a MediaMetadataRetriever in doInBackground, then
 * onPostExecute hands the TrackInfo to the listener. Any IOException or RuntimeException gives
 * null instead, so the listener must accept null.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetLoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length mark the asset's slice of
			// the packed file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			TrackInfo info = new TrackInfo(retriever);
			retriever.release();
			files[0].close();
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
