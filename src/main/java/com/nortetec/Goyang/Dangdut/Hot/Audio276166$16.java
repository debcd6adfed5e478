package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Callback for Icecast stats about one audio item. On success it passes the stats and the item to
 * the owning Audio276166.
 */
final class Audio276166$16 implements IcecastStatsTask.Listener {
    final Audio276166 this$0;
    final AudioItem val$a;

    Audio276166$16(Audio276166 audio276166, AudioItem audioitem) {
        this$0 = audio276166;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(IcecastStats icecaststats) {
        Audio276166.access$3100(this$0, val$a, icecaststats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastHtml. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastHtml = s;
                break;
            default:
                break;
        }
    }
}
