/*
 * IcecastStatsTask listener that passes loaded stats, together with its item, to loadTrackInfo; on
 * error it stores the text in trackInfoHtml only for text ids -3 and -1 and ignores the rest.
 */
package com.nortetec.Goyang.Dangdut.Hot;

final class TrackInfoItemCallback implements IcecastStatsTask.Listener {

    final Audio229330 audio;
    final AudioItem item;

    TrackInfoItemCallback(Audio229330 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(IcecastStats stats) {
        audio.loadTrackInfo(item, stats);
    }

    @Override
    public final void onError(String text, int textId) {
        switch (textId) {
            case -3:
            case -1: {
                audio.trackInfoHtml = text;
                break;
            }
        }
    }

}
