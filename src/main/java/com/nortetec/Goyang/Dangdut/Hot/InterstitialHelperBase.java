package com.nortetec.Goyang.Dangdut.Hot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {
	private static Context appContext;
	private static AudioServiceReceiver stateReceiver;
	static boolean resumePending;
	static AudioItem pausedItem;
	private static boolean serviceExists;
	private Runnable pendingAction;
	boolean showAds = true;

	/**
	 * Show the ad. The action is run at once if the state is ready, and also if the ad was not
	 * shown or has failed.
	 *
	 * @param activity The Activity performing the action.
	 * @param action Action to be performed.
	 * @return true if ad was shown.
	 */
	public final boolean tryShow(Activity activity, Runnable action) {
		// The action is stored first, so each later path can run it at most once, because
		// runPendingAction clears it.
		pendingAction = action;
		// A READY state runs the action before the show attempt. The action still runs at most
		// once, since the field is cleared after the first run.
		if (getState() == AdState.READY) {
			runPendingAction();
			AdHelper.reset();
		}
		boolean shown = showAd(activity);
		// If the ad was not shown or has already failed, the caller's action must still run so the
		// user is never stuck waiting on an ad.
		if (! shown || getState() == AdState.FAILED) {
			runPendingAction();
			AdHelper.reset();
		}
		return shown;
	}

	/**
	 * Run the pendingAction if present, then it is set to null.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Hook for subclasses, does nothing by default.
	 */
	protected void onAdClosed() {
	}

	/**
	 * Hook for subclasses, does nothing by default.
	 *
	 * @param activity The Activity performing the action.
	 */
	protected void onAdShown(Activity activity) {
	}

	/**
	 * Ad has been dismissed, perform the action if the state allows it.
	 */
	protected final void onAdDismissed() {
		// Only a dismissal seen while SHOWING or CLOSED runs the action. Any other state leaves it
		// pending, but the helper state is reset either way.
		if (getState() == AdState.SHOWING || getState() == AdState.CLOSED) {
			runPendingAction();
		}
		AdHelper.reset();
	}

	/**
	 * Ad has failed, perform the action if the state allows it.
	 */
	protected final void onAdFailed() {
		// A failure runs the action only once the state is CLOSED. The helper state is reset in
		// every case.
		if (getState() == AdState.CLOSED) {
			runPendingAction();
		}
		AdHelper.reset();
	}

	/**
	 * Hook for subclasses, does nothing by default.
	 *
	 * @param activity The Activity the ad is load over.
	 */
	protected void onAdLoaded(Activity activity) {
	}

	/**
	 * Load the ad.
	 */
	protected abstract void loadAd();

	/**
	 * Test if the ad has been loaded.
	 *
	 * @return true if ad is already loaded.
	 */
	protected abstract boolean isAdLoaded();

	/**
	 * Test if an ad can be shown.
	 *
	 * @param activity The Activity performing the action.
	 * @return true if the ad can be shown in the current state.
	 */
	protected abstract boolean canShowAd(Activity activity);

	/**
	 * Test the current state of the ad presentation.
	 *
	 * @return The state of the ad presentation.
	 */
	protected abstract int getState();

	/**
	 * Show the ad if it has been loaded and is not already shown.
	 *
	 * @param activity The Activity showing the ad.
	 * @return true if we've shown the ad.
	 */
	protected abstract boolean showAd(Activity activity);

	/**
	 * Pause audio if it is playing, so an interstitial can be shown, then register a BroadcastReceiver
	 * to resume playing. Set resumePending to true to signify that there is an audio reply pending.
	 *
	 * @param context Context of the calling Activity or Service.
	 */
	protected static void pauseAudioIfPlaying(Context context) {
		// Kept statically so that resumeAudioIfPaused, called later without a context, can
		// unregister the receiver and restart the service.
		appContext = context;
		// The receiver is registered before the pause request, so the Paused broadcast that
		// answers it cannot be missed.
		registerStateReceiver(context);
		resumePending = true;
		// startService returns null when no matching service exists, so null here means there is
		// no audio to pause.
		serviceExists = context.startService(new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class)) != null;
		if (! serviceExists) {
			appContext = null;
			resumePending = false;
			// No service is running, so the Receiver is not needed.
			unregisterStateReceiver(context);
		}
	}

	/**
	 * If the audio was playing, restore playing by starting the AudioService with a play request,
	 * unregister the receiver and set resumePending to false.
	 */
	protected static void resumeAudioIfPaused() {
		// This does nothing unless a pause was requested and the service existed. appContext is
		// still cleared, so a second call is harmless.
		if (appContext != null && serviceExists) {
			unregisterStateReceiver(appContext);
			if (pausedItem != null) {
				Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
				intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUDIO_ITEM", pausedItem);
				appContext.startService(intent);
				pausedItem = null;
			} else {
				// No item was captured, meaning audio was not playing, so no resume is pending.
				resumePending = false;
			}
		}
		appContext = null;
	}

	/**
	 * Receiver for broadcast intent from AudioService, caught during interstitial ad display, to
	 * restore the paused state when the ad is dismissed.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");
				// valueOf throws if the STATE extra is missing or does not name a PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						// Only the first Paused broadcast after a pause request records the item.
						// Later pauses, such as one made by the user, are ignored.
						if (resumePending) {
							pausedItem = intent.getParcelableExtra("com.nortetec.Goyang.Dangdut.Hot.extra.CURRENT_ITEM");
							// Only do this for the first pause after the request.
							resumePending = false;
						}
						break;
				}
			}
		}
	}

	/**
	 * Register a state change BroadcastReceiver to get when audio service has paused, if it is not already registered.
	 *
	 * @param context The calling Context.
	 */
	static void registerStateReceiver(Context context) {
		// At most one static receiver exists, so repeated pause requests do not register
		// duplicates.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			AndromoActivity.registerAppReceiver(context, stateReceiver, filter);
		}
	}

	/**
	 * Unregister any existing state change BroadcastReceiver.
	 *
	 * @param context The calling Context.
	 */
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			// Unregistering a receiver that was not registered with this context throws
			// IllegalArgumentException. The field is cleared anyway so that a new registration can
			// follow.
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}
}
