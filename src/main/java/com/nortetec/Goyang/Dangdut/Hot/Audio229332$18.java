package com.nortetec.Goyang.Dangdut.Hot;

final class Audio229332$18 implements Runnable {
	final /* synthetic */ Audio229332 this$0;
    final /* synthetic */ AudioItem val$params;

    Audio229332$18(Audio229332 audio229332, AudioItem audioItem) {
        this.this$0 = audio229332;
		this.val$params = audioItem;
	}

	@Override
	public final void run() {
		// 3: progress dialog, 2: track info dialog
		this$0.removeDialog(3);
		Audio229332.access$5100(this$0);
		Audio229332.access$5300(this$0);
    	// Used when no track info is available: only the item's title and description are shown,
    	// and the other fields are cleared.
    	this$0.trackInfoTitle = val$params.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$params.description;
		Audio229332.access$4900(this$0);
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
	}
}
