/*
 * Drives the Audio276166 player screen under Robolectric over three tones and a live stream row,
 * and checks rows, controls, modes, sharing, saving, track info and default sounds. setUp builds a
 * resumed screen over the shared AudioService, and each test acts through Host helpers before
 * checking the service, views, toasts, started intents or the screen dump. broadcast() looks up
 * the playlist manager's broadcasts by the end of their action name. The stream row points at port
 * 8000 on this machine, which the share text shows, so the stream tests start their status server
 * on that port.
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

@RunWith(RobolectricTestRunner.class)
public class Audio276166Test {
	/**
	 * Kept so the same activity can be paused, stopped, restarted, resumed and recreated.
	 */
	private ActivityController<Audio276166> controller;
	private Audio276166 activity;
	private AudioService service;

	@Before
	public void setUp() {
		// The app is readied before the service is fetched and the screen is built and resumed.
		Host.app();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio276166.class).setup();
		activity = controller.get();
		Host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String screen() {
		return Host.describe(activity);
	}

	/**
	 * Matches the end of the action, so a broadcast counts whatever prefix is put before the
	 * manager's name.
	 */
	private boolean broadcast(String name) {
		return shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
				intent -> intent.getAction().endsWith("Audio276166.PlaylistManager.broadcast." + name));
	}

	@Test
	public void showsItsTitleAndTracks() {
		assertTrue(screen(), screen().contains("Title: Playlist Five"));
		// Row 3 is the live stream, listed after the three tones.
		assertTrue(screen(), screen().contains("Row 0: Tone Q|A three second test tone at 698 Hz.\n"
				+ "Row 1: Tone R|A three second test tone at 784 Hz.\n"
				+ "Row 2: Tone S|One more test tone, listed in a playlist file.\n"
				+ "Row 3: Test Stream|A live stream on this machine.\n"));
	}

	@Test
	public void tappingARowPlaysIt() {
		Host.tapRow(activity, 2);
		assertTrue(service.isPlaying());
		assertEquals("Tone S", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		// Tone S in row 2 is marked current and playing once tapped.
		assertTrue(screen(), screen().contains("Row 2 (current): Tone S|One more test tone, listed in a playlist file.|[Playing]"));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		Host.tapRow(activity, 0);
		Host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		// Resuming hides play and brings back the pause button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		Host.click(activity, R.id.next);
		assertEquals("Tone R", text(R.id.track_title));
		Host.click(activity, R.id.prev);
		assertEquals("Tone Q", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A user seek to 2000 ms reaches the service unchanged and shows as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.settle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreSharedWithTheOtherScreens() {
		Host.click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.click(activity, R.id.indicator_repeat);
		// Repeat clicks cycle from off to one track to all tracks, and the menu then sets one
		// track and turns shuffle off.
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		Host.menu(activity, R.id.repeat_mode_single);
		Host.menu(activity, R.id.shuffle_mode_off);
		Host.tapRow(activity, 1);
		// Playing row 1 shows that the service took the menu's modes.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());

		// Another player screen sees the same repeat mode: one click there goes from one track to
		// all tracks.
		Audio229328 other = Robolectric.buildActivity(Audio229328.class).setup().get();
		Host.settle();
		Host.click(other, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSaysWhatIsPlayingWithTheStreamAddressOrTheStation() {
		Host.menu(activity, R.id.share);
		// With nothing played, the share text names the station.
		assertEquals("Listening to Goyang Dangdut Hot", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		Host.tapRow(activity, 3);
		Host.menu(activity, R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing the stream row adds the stream's address after its title.
		assertEquals("Listening to Test Stream http://localhost:8000/live", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopAndGoToCurrentTrack() {
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.menu(activity, R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlaylistIsSavedByItsManagerAndReloaded() {
		controller.pause().stop();
		Host.settle();
		// Stopping the screen leaves the manager's status at SAVED and writes the JSON file.
		assertEquals(PlaylistStatus.SAVED, Audio276166_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio276166_playlist.json").exists());
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		Host.settle();
		// Restarting the same screen loads the saved list and broadcasts that it did.
		assertTrue(broadcast("PLAYLIST_LOADED"));
		// A new screen, with the manager's status at SAVED, loads the saved list as well.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		activity = Robolectric.buildActivity(Audio276166.class).setup().get();
		Host.settle();
		assertTrue(broadcast("PLAYLIST_LOADED"));
		// The saved list is loaded, not expanded again, and still has the stream row.
		assertTrue(!broadcast("PLAYLIST_EXPANDED"));
		assertTrue(screen(), screen().contains("Row 3: Test Stream|"));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndSurvivesRotation() {
		Host.contextMenu(activity, 0, "Track info");
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTone Q\nArtist\nTest Artist\nAlbum\nTest Tones\nYear\n2023\n"
				+ "Description\nA three second test tone at 698 Hz."));
		// The activity is fetched again after recreate(), and the tag dialog must come back.
		controller.recreate();
		activity = controller.get();
		Host.settle();
		assertTrue(screen(), screen().contains("Artist\nTest Artist"));
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescriptionAndNoItemGivesAToast() throws IOException {
		// A one-track playlist naming a file that does not exist is saved, and a new screen is
		// built on it.
		Host.savePlaylist(activity, "Audio276166/playlist_710808_574534_276166", "Audio276166_playlist.json", "missing.ogg", "Lost Tone",
				"No such file", "file");
		activity = Robolectric.buildActivity(Audio276166.class).setup().get();
		Host.settle();
		Host.contextMenu(activity, 0, "Track info");
		// With no file to read, the dialog falls back to the saved title, the description and an
		// OK button.
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nLost Tone\nDescription\nNo such file\nOK"));
		// The progress dialog with no track to look up closes with a toast.
		activity.showDialog(3);
		Host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
		// The status fields give 3 listeners of a limit of 5, peak 10, maximum 100, 128 kbps and
		// the song Live Song.
		HttpServer server = Host.streamServer(8000, "<html><body>3,1,10,100,5,128,Live Song</body></html>", new int[1]);
		try {
			Host.contextMenu(activity, 3, "Track info");
			assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTest Stream\n\nLive Song\nStream status\nStream is online\n"
					+ "Listeners: 3 of 5\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps\n"
					+ "Description\nA live stream on this machine."));
		} finally {
			// Stopped in finally so port 8000 is released for the next stream test even if a check
			// fails.
			server.stop(0);
		}
	}

	@Test
	public void aStreamWithNoReadableStatusIsNotAskedAgain() throws Exception {
		int[] requests = new int[1];
		// An unreadable page leaves only title and description, and a second lookup must not fetch
		// it, keeping the count at 1.
		HttpServer server = Host.streamServer(8000, "<html><body>Not a status</body></html>", requests);
		try {
			Host.contextMenu(activity, 3, "Track info");
			assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTest Stream\nDescription\nA live stream on this machine."));
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			Host.contextMenu(activity, 3, "Track info");
			assertEquals(1, requests[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundButNotTheStream() throws IOException {
		ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
		// Write-settings is refused through AppOps, so the first set shows the settings permission
		// dialog.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Host.contextMenu(activity, 0, "Set as ringtone");
		assertTrue(screen(), screen().contains("Setting a sound needs permission to modify system settings."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		// The positive button starts the system write-settings screen for this package for a
		// result.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.nortetec.Goyang.Dangdut.Hot", settings.intent.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		// Once write-settings is allowed, the settings result leads to a storage permission
		// request with code 1.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported back with the same permissions that the screen requested.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Host.settle();

		Host.contextMenu(activity, 1, "Set as notification sound");
		Host.contextMenu(activity, 2, "Set as alarm sound");
		Host.assertDefaultSoundsAreOgg(activity);
		// The stream row cannot become a sound, so the screen answers with a toast.
		Host.contextMenu(activity, 3, "Set as alarm sound");
		assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackFromItsRow() {
		Host.contextMenu(activity, 2, "Share track");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Tone S (Test Artist, More Test Tones)", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
