package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast that the track info is unavailable; no track
 * info field changes.
 */
final class Audio276166TrackInfoErrorTask
    implements Runnable {

    final Audio276166 outer;

    Audio276166TrackInfoErrorTask(Audio276166 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
