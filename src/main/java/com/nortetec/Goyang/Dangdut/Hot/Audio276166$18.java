package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Fallback that shows the track info dialog with only the audio item's title and description.
 * Unlike the TrackInfoListener path, it calls access$5300 before filling the fields.
 */
final class Audio276166$18
    implements Runnable {

    final Audio276166 this$0;
    final AudioItem val$a;

    Audio276166$18(Audio276166 audio276166, AudioItem audioitem) {
        this$0 = audio276166;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio276166.access$5100(this$0);
        Audio276166.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio276166.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
