package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
final class Audio276166$19
    implements Runnable {

    final Audio276166 this$0;

    Audio276166$19(Audio276166 audio276166) {
        this$0 = audio276166;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
