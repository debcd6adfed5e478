package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Receives the load result and status messages for an audio item
 */

final class Audio229331$16 implements IcecastStatsTask.Listener {
  final Audio229331 outer;
  final AudioItem item;

  Audio229331$16(Audio229331 topLevel, AudioItem item) {
    outer = topLevel;
    this.item = item;
  }

  /**
   * Passes the load result on to the activity
   */

  @Override
  public final void onLoaded(IcecastStats result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String contentType, int result) {
    switch(result) {
      case -3:
      case -1:
        // Only results -3 and -1 store the content type; all other codes are ignored.
        outer.lastTrackInfoHtml = contentType != null ? contentType : null;
        break;
      default:
        break;
    }
  }
}
