package com.nortetec.Goyang.Dangdut.Hot;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it loads no ad and shows
 * nothing, so the screens run without one.
 */
public final class AdHelper {
	/**
	 * Holds only static calls, so no instance is ever made.
	 */
	private AdHelper() {
	}

	/**
	 * Would load an ad into the layout; the stand-in leaves the layout empty.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would ask for a fresh ad when a screen restarts.
	 */
	public static void refresh() {
	}

	/**
	 * Would clear the state of an interstitial once it has been dealt with.
	 */
	public static void reset() {
	}

	/**
	 * Would release the ad resources of a screen that is no longer visible.
	 */
	public static void release(Activity activity) {
	}
}
