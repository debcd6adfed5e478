package com.nortetec.Goyang.Dangdut.Hot;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start and stop.
 */
public class BlinkTimer implements Runnable {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// A second start while running is ignored, so it cannot post a second chain of ticks.
		if (!running) {
			running = true;
			handler.post(this);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		// Each tick posts the next one, and stop removes whichever is pending.
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
