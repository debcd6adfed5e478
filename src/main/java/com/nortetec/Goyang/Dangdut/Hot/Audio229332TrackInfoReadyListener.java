package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Fills the screen's track info fields from the TrackInfo read for an item, then shows the dialog;
 * the title and description come from the item either way.
 */
final class Audio229332TrackInfoReadyListener implements TrackInfoListener {
	final Audio229332 outer;
    final AudioItem item;

    Audio229332TrackInfoReadyListener(final Audio229332 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		// 3: progress dialog, 2: track info dialog
		outer.removeDialog(3);
    	outer.pendingItem = null;
    	outer.trackInfoTitle = item.title;
    	// A null info, as a failed read delivers, leaves artist, album and year empty strings
    	// rather than null.
    	if (info != null) {
        	outer.trackInfoArtist = info.artist;
        	outer.trackInfoAlbum = info.album;
        	outer.trackInfoYear = info.year;
    	} else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.currentTask = null;
    	outer.showDialog(2);
	}
}
