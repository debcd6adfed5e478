package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Passes loaded stats, together with the item, to the screen's showTrackInfo.
 */
final class Audio276166TrackInfoItemCallback implements IcecastStatsTask.Listener {
    final Audio276166 outer;
    final AudioItem item;

    Audio276166TrackInfoItemCallback(Audio276166 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(IcecastStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url, in lastHtml; any other code is dropped.
        switch (code) {
            case -3:
            case -1:
                outer.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
