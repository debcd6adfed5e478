/*
 * Tests the PodcastPreferences screen, built through Robolectric's full lifecycle. They check the
 * text it shows on a fresh install, picking Download from the play mode dialog, and the Up button
 * finishing the activity. Each test idles the main looper before reading the views, so posted work
 * has run.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	/**
	 * JUnit creates a new test instance per test, so each test gets its own activity.
	 */
	private final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

	private static void click(ListView list, int position) {
		// The position doubles as the item id. Idling afterwards runs whatever the click posts,
		// such as showing the dialog.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		shadowOf(Looper.getMainLooper()).idle();
		// The preference list is the first child of podcast_pref_content.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
	}

	@Test
	public void opensWithItsTitleAndStreamOnAFreshInstall() {
		shadowOf(Looper.getMainLooper()).idle();
		// Host.describe(activity) is also the failure message, so a mismatch prints the whole
		// rendered text.
		assertTrue(Host.describe(activity), Host.describe(activity).endsWith("\nPreferences\n[Navigate up]\nDefault play mode\nStream\n"));
	}

	@Test
	public void pickingDownloadStoresItAndShowsIt() {
		click(list(), 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		click(dialog.getListView(), 1);
		// "<package>_preferences" is the default SharedPreferences file; dialog position 1 stores
		// "DOWNLOAD" under DEFAULT_PLAY_MODE.
		assertEquals("DOWNLOAD", activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertTrue(!dialog.isShowing() && Host.describe(activity).endsWith("\nDefault play mode\nDownload\n"));
	}

	@Test
	public void upClosesTheScreen() {
		// The Up button is found as whichever toolbar child is an ImageButton.
		for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
			View child = activity.toolbar.getChildAt(i);
			if (child instanceof ImageButton) {
				child.performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}
}
