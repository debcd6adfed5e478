package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Receives the load result and status messages for an audio item
 */

final class Audio229331TrackInfoItemCallback implements IcecastStatsTask.Listener {
  final Audio229331 outer;
  final AudioItem item;

  Audio229331TrackInfoItemCallback(Audio229331 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Passes the load result on to the activity
   */

  @Override
  public final void onLoaded(IcecastStats result) {
    // The item travels with the stats so the screen knows which track they describe.
    outer.showTrackInfo(item, result);
  }

  /**
   * A later -3 or -1 error replaces the URL kept from an earlier one.
   */
  @Override
  public final void onError(String url, int code) {
    switch(code) {
      case -3:
      case -1:
        // Only codes -3 and -1 store the URL; all other codes are ignored.
        outer.lastTrackInfoHtml = url;
        break;
      default:
        break;
    }
  }
}
