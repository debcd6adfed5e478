/*
 * Forwards one IcecastStatsTask result for a single AudioItem to its Audio229332: loaded stats go
 * to showTrackInfo, error statuses −3 and −1 store the message in lastHtml, and other statuses are
 * ignored.
 */
package com.nortetec.Goyang.Dangdut.Hot;

final class Audio229332TrackInfoItemCallback implements IcecastStatsTask.Listener {
	final Audio229332 outer;
    final AudioItem item;

	Audio229332TrackInfoItemCallback(Audio229332 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
	}

    @Override
    public final void onLoaded(IcecastStats response) {
		outer.showTrackInfo(item, response);
	}

    @Override
    public final void onError(String message, int status) {
		switch (status) {
		case -3:
		case -1:
        	outer.lastHtml = message;
			break;
		default:
			break;
		}
	}
}
