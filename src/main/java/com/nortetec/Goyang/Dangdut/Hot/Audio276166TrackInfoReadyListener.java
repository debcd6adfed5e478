package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog for one audio item once the track info lookup returns.
 */
final class Audio276166TrackInfoReadyListener implements TrackInfoListener {
    final Audio276166 outer;
    final AudioItem item;

    Audio276166TrackInfoReadyListener(Audio276166 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The title and description always come from the audio item. The artist, album and year
        // come from trackInfo only when it is non-null.
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Blank fields are used instead of null, so earlier values are not left on screen.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll resets to the top for the new content.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // trackInfoTask is cleared only after every field is set, just before the dialog opens.
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }
}
