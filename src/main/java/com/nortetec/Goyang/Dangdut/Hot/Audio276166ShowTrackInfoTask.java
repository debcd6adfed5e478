package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Fallback that shows the track info dialog with only the audio item's title and description.
 * Unlike the TrackInfoListener path, it clears trackInfoTask before filling the fields.
 */
final class Audio276166ShowTrackInfoTask
    implements Runnable {

    final Audio276166 outer;
    final AudioItem item;

    Audio276166ShowTrackInfoTask(Audio276166 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens, so both are never up together.
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll resets so the new text starts from its beginning.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
