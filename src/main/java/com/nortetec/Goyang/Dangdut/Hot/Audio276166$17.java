package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Shows the track info dialog for one audio item once the track info lookup returns.
 */
final class Audio276166$17 implements TrackInfoListener {
    final Audio276166 this$0;
    final AudioItem val$a;

    Audio276166$17(Audio276166 audio276166, AudioItem audioitem) {
        this$0 = audio276166;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The title and description always come from the audio item. The artist, album and year
        // come from trackinfo only when it is non-null.
        this$0.removeDialog(3);
        Audio276166.access$5100(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // Blank fields are used instead of null, so earlier values are not left on screen.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio276166.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio276166.access$5300(this$0);
        this$0.showDialog(2);
    }
}
