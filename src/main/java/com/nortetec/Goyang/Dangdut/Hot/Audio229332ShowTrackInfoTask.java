package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog with only the item's title and description, after closing the
 * progress dialog and clearing the pending item and running task; artist, album, year and
 * shoutcast are blanked.
 */
final class Audio229332ShowTrackInfoTask implements Runnable {
	final Audio229332 outer;
    final AudioItem item;

    Audio229332ShowTrackInfoTask(Audio229332 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: progress dialog, 2: track info dialog
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.currentTask = null;
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
		// Starts the dialog's text at its top.
		outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
}
