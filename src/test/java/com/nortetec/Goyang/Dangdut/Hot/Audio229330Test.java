/*
 * Robolectric tests that drive the Audio229330 screen through row taps, clicks, menus, dialogs,
 * seek moves, timers and lifecycle changes. They check the screen text, toasts, started intents
 * and the AudioService. setUp prepares the app and service through Host and builds the activity to
 * resumed, with rows Tone E, Tone F and Tone G. Helpers rebuild the screen on a saved one-track
 * playlist to cover missing assets and live streams, the latter served by a local HttpServer.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio229330Test {
	private ActivityController<Audio229330> controller;
	private Audio229330 activity;
	private AudioService service;

	@Before
	public void setUp() {
		Host.app();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio229330.class).setup();
		activity = controller.get();
		// Settles after setup so each test sees the screen after its start-up work.
		Host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String screen() {
		return Host.describe(activity);
	}

	@Test
	public void showsTheExpandedPlaylistAndTitle() {
		assertTrue(screen(), screen().contains("Title: Playlist Two"));
		// The first two rows show per-track descriptions and the third the description from its
		// playlist file.
		assertTrue(screen(), screen().contains("Row 0: Tone E|A three second test tone at 659 Hz.\n"
				+ "Row 1: Tone F|A three second test tone at 698 Hz.\nRow 2: Tone G|One more test tone"));
	}

	@Test
	public void tappingARowPlaysIt() {
		Host.tapRow(activity, 2);
		assertTrue(service.isPlaying());
		assertEquals("Tone G", text(R.id.track_title));
		// "0:03" is the track length in whole seconds, as TimeFormat formats 3000 to 3999 ms.
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(screen(), screen().contains("Row 2 (current): Tone G|One more test tone, listed in a playlist file.|[Playing]"));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		Host.tapRow(activity, 0);
		// Pause and play must change both the service state and which button is visible.
		Host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		Host.click(activity, R.id.next);
		assertEquals("Tone F", text(R.id.track_title));
		Host.click(activity, R.id.prev);
		assertEquals("Tone E", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A user seek to 2000 ms must reach the service and show as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.settle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	/** The elapsed time blinks while paused and stays steady while playing. */
	@Test
	public void theElapsedTimeBlinksOnlyWhilePaused() {
		// The view is looked up once and checked across time, so the blinking must toggle this
		// same view's visibility.
		View time = activity.findViewById(R.id.time_current);
		Host.tapRow(activity, 0);
		Host.click(activity, R.id.pause);
		int first = time.getVisibility();
		// After 500 ms paused the visibility must differ from its value just after pausing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != time.getVisibility());
		Host.click(activity, R.id.play);
		// After 1200 ms playing, the view must be visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
		Host.click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// Repeat is set to all and shuffle off through the menu after the indicators were used.
		Host.menu(activity, R.id.repeat_mode_all);
		Host.menu(activity, R.id.shuffle_mode_off);

		// A second activity built beside the first must see the same modes, both in the service
		// and in the indicator.
		Audio229330 other = Robolectric.buildActivity(Audio229330.class).setup().get();
		Host.settle();
		Host.tapRow(other, 1);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		Host.click(other, R.id.indicator_repeat);
		// From repeat all, the indicator's next step turns repeat off.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSaysWhatIsPlayingOrTheStation() {
		Host.menu(activity, R.id.share);
		// Before any track is chosen the share text names the station, and afterwards the track
		// title.
		assertEquals("Listening to Goyang Dangdut Hot", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.share);
		assertEquals("Listening to Tone F", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopAndGoToCurrentTrack() {
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.stop);
		assertTrue(service.isStopped());
		// Stop clears the title, shows play and leaves no current track to scroll to.
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.menu(activity, R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlaylistIsSavedByItsManagerAndReloaded() {
		// Row 2 is made current before saving, and after the reload it must still be marked
		// current.
		Host.tapRow(activity, 2);
		controller.pause().stop();
		Host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio229330_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio229330_playlist.json").exists());
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		Host.settle();
		// The loaded broadcast must carry the manager's full action name.
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction().equals(
				"com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_LOADED")));
		assertTrue(screen(), screen().contains("Row 2 (current): Tone G|"));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndSurvivesRotation() {
		Host.contextMenu(activity, 2, "Track info");
		// The dialog shows Tone G's file tags followed by its description.
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTone G\nArtist\nTest Artist\nAlbum\nMore Test Tones\nYear\n2022\n"
				+ "Description\nOne more test tone, listed in a playlist file."));
		controller.recreate();
		activity = controller.get();
		Host.settle();
		// The dialog's content must come back after recreate.
		assertTrue(screen(), screen().contains("Album\nMore Test Tones"));
	}

	/** Restarts the screen on a saved playlist of one track. */
	private void openSaved(String uri, String title, String type) throws IOException {
		// Writes a one-track playlist whose type, "file" or "stream", decides how the track is
		// read, then builds a new activity on it.
		Host.savePlaylist(activity, "Audio229330/playlist_710808_574534_229330", "Audio229330_playlist.json", uri, title, "Its description", type);
		activity = Robolectric.buildActivity(Audio229330.class).setup().get();
		Host.settle();
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws IOException {
		openSaved("missing.ogg", "Gone", "file");
		Host.contextMenu(activity, 0, "Track info");
		// An asset that cannot be opened gives a dialog with only the title, the description and
		// the OK button.
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nGone\nDescription\nIts description\nOK"));
	}

	@Test
	public void trackInfoWithNoItemClosesWithAToast() {
		// Showing dialog 3 directly, with no row chosen through a context menu, must end in the
		// toast below.
		activity.showDialog(3);
		Host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
		// The served status fields must appear under their labels, for example 3 and 5 as
		// "Listeners: 3 of 5" and 128 as "128 kbps".
		HttpServer server = Host.streamServer(0, "<html><body>3,1,10,100,5,128,Live Song</body></html>", new int[1]);
		try {
			openSaved("http://localhost:" + server.getAddress().getPort() + "/live", "Live", "stream");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Live\n\nLive Song\nStream status\nStream is online\nListeners: 3 of 5\n"
					+ "Peak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps\nDescription\nIts description"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamWithNoReadableStatusIsNotAskedAgain() throws Exception {
		// The handler counts requests in the one-element array; a count of 1 after two dialogs
		// shows the unreadable page is not fetched again.
		int[] requests = new int[1];
		HttpServer server = Host.streamServer(0, "<html><body>Not a status</body></html>", requests);
		try {
			openSaved("http://localhost:" + server.getAddress().getPort() + "/live", "Silent", "stream");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Dialog:\nTrack info\nSilent\nDescription\nIts description"));
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			Host.contextMenu(activity, 0, "Track info");
			assertEquals(1, requests[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws IOException {
		ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
		// With write settings refused, the explanation dialog appears, and accepting it opens this
		// package's write-settings page.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Host.contextMenu(activity, 0, "Set as ringtone");
		assertTrue(screen(), screen().contains("Setting a sound needs permission to modify system settings."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.nortetec.Goyang.Dangdut.Hot", settings.intent.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With settings allowed, the storage rationale dialog appears and its acceptance requests
		// the permission with code 1.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertTrue(screen(), screen().contains("Saving the track as a sound needs permission to write to storage."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The permission is granted in the shadow before the granted result is delivered.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Host.settle();

		// Only notification and alarm are set here from the menu; unlike Audio229328Test, row 0's
		// ringtone request is not repeated after the result.
		Host.contextMenu(activity, 1, "Set as notification sound");
		Host.contextMenu(activity, 2, "Set as alarm sound");
		Host.assertDefaultSoundsAreOgg(activity);
	}

	@Test
	public void shareATrackFromItsRow() {
		Host.contextMenu(activity, 2, "Share track");
		// This row's share text gives the album before the artist, for example "(More Test Tones,
		// Test Artist)".
		assertEquals("Listening to Tone G (More Test Tones, Test Artist)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
