/*
 * Closes dialog 3, fills the activity's track-info fields from the audio item alone, and then
 * shows dialog 2. The item supplies only a title and a description, so artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog with only the audio item's own details
 */

final class Audio229331ShowTrackInfoTask implements Runnable {
  final Audio229331 outer;
  final AudioItem item;

  Audio229331ShowTrackInfoTask(Audio229331 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);

    // Clearing and preparing happen before the fields are assigned, the reverse of
    // Audio229331TrackInfoReadyListener, which prepares after updating the views.
    outer.clearTrackInfo();

    outer.prepareTrackInfoDisplay();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoViews();

    // The flag is set before showDialog(2).
    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
