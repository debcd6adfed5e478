package com.nortetec.Goyang.Dangdut.Hot;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 */

final class Audio229331TrackInfoErrorTask implements Runnable {
  final Audio229331 outer;

  Audio229331TrackInfoErrorTask(Audio229331 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed even on failure, so it never stays open after the toast.
    outer.removeDialog(3);

    // A toast needs a thread with a looper, normally the UI thread.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
