package com.nortetec.Goyang.Dangdut.Hot;

final class Audio229332$17 implements TrackInfoListener {
	final /* synthetic */ Audio229332 this$0;
    final /* synthetic */ AudioItem val$params;

    Audio229332$17(final Audio229332 audio229332, final AudioItem audioItem) {
        this.this$0 = audio229332;
        this.val$params = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		// 3: progress dialog, 2: track info dialog
		this$0.removeDialog(3);
    	Audio229332.access$5100(this$0);
    	this$0.trackInfoTitle = val$params.title;
    	if (info != null) {
        	this$0.trackInfoArtist = info.artist;
        	this$0.trackInfoAlbum = info.album;
        	this$0.trackInfoYear = info.year;
    	} else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
    	}
    	// The Shoutcast field is always cleared; title and description come from the item, not
    	// from info.
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$params.description;
		Audio229332.access$4900(this$0);
    	this$0.showingTrackInfo = true;
    	Audio229332.access$5300(this$0);
    	// showingTrackInfo is set before the dialog opens, and the fields are filled first so the
    	// dialog shows the new values.
    	this$0.showDialog(2);
	}
}
