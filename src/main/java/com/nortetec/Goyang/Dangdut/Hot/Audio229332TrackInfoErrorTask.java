package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user in a long toast that the track info could not be
 * read.
 */
final class Audio229332TrackInfoErrorTask implements Runnable {
	final Audio229332 outer;

	Audio229332TrackInfoErrorTask(Audio229332 outer) {
        this.outer = outer;
	}

	@Override
	public final void run() {
		// 3: progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
