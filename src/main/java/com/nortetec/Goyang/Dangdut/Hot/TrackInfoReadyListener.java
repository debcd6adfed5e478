/*
 * Listener that fills the track info fields from the item and the received TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.nortetec.Goyang.Dangdut.Hot;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio229330 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio229330 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;

		// A null trackInfo leaves artist, album and year blank, so the dialog still opens with the
		// item's title and description; shoutcast is always blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}

}
