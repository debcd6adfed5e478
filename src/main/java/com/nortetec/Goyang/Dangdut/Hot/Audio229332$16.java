package com.nortetec.Goyang.Dangdut.Hot;

final class Audio229332$16 implements IcecastStatsTask.Listener {
	final /* synthetic */ Audio229332 this$0;
    final /* synthetic */ AudioItem val$item;

	Audio229332$16(Audio229332 audio229332, AudioItem audioItem) {
        this.this$0 = audio229332;
        this.val$item = audioItem;
	}

    @Override
    public final void onLoaded(IcecastStats response) {
		// Hands the item and the fetched stats back to the outer Audio229332 instance.
		Audio229332.access$3100(this.this$0, this.val$item, response);
	}

    @Override
    public final void onError(String message, int status) {
		// For statuses -3 and -1 the message is kept in lastHtml; every other error status is
		// ignored.
		switch (status) {
		case -3:
		case -1:
        	this$0.lastHtml = message;
			break;
		default:
			break;
		}
	}
}
