package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog with only the audio item's own details
 */

final class Audio229331$18 implements Runnable {
  final Audio229331 outer;
  final AudioItem item;

  Audio229331$18(Audio229331 topLevel, AudioItem item) {
    outer = topLevel;
    this.item = item;
  }

  @Override
  public final void run() {
    // This is the fallback when no track info lookup is made; only the item's title and
    // description are shown.
    outer.removeDialog(3);

    outer.clearTrackInfo();

    outer.prepareTrackInfoDisplay();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoViews();

    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
