/*
 * Runnable that dismisses dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio229330 audio;

    TrackInfoErrorTask(Audio229330 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
