/*
 * Callback that, once track info arrives, closes dialog 3 and fills the activity's track-info
 * fields. Title and description come from the audio item, and artist, album and year come from the
 * result. It then updates the views and shows dialog 2.
 */
package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog once the track info has been loaded
 */

final class Audio229331TrackInfoReadyListener implements TrackInfoListener {

  final Audio229331 outer;
  final AudioItem item;

  Audio229331TrackInfoReadyListener(Audio229331 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);

    outer.clearTrackInfo();

    outer.trackInfoTitle = item.title;

    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoViews();

    outer.showingTrackInfo = true;

    // prepareTrackInfoDisplay runs after the views are updated here, whereas
    // Audio229331ShowTrackInfoTask calls it before assigning the fields.
    outer.prepareTrackInfoDisplay();

    outer.showDialog(2);
  }
}
