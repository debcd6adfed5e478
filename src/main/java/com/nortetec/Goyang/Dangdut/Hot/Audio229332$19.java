package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

final class Audio229332$19 implements Runnable {
	final /* synthetic */ Audio229332 this$0;

	Audio229332$19(Audio229332 audio229332) {
        this.this$0 = audio229332;
	}

	@Override
	public final void run() {
		// 3: progress dialog
		this$0.removeDialog(3);
		// Shown instead of the track info dialog once the progress dialog has been removed.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
