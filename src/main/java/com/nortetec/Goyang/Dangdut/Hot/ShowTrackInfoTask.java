/*
 * Runnable that dismisses dialog 3 and shows dialog 2 with track info taken only from the item's
 * title and description, with artist, album, year and shoutcast blanked. The fields are set before
 * refreshTrackInfo so the refresh picks them up.
 */
package com.nortetec.Goyang.Dangdut.Hot;

final class ShowTrackInfoTask implements Runnable {

    final Audio229330 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio229330 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
