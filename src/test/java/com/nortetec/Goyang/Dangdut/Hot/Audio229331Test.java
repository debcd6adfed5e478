/*
 * Drives the Audio229331 player screen under Robolectric and checks what it shows. The tests cover
 * the expanded playlist rows, playback controls against the shared AudioService, and shuffle and
 * repeat modes that a second screen reads back. They also cover sharing, saving and reloading the
 * playlist file, track info dialogs for tagged files, missing assets and streams, and setting
 * default sounds through the permission dialogs. Each test starts from setUp, which builds a
 * resumed screen. Actions go through Host helpers such as tapRow, click, menu and contextMenu, and
 * screen() gives the text dump that both the checks and their failure messages use.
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
import android.media.RingtoneManager;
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
public class Audio229331Test {
	/**
	 * Kept so tests can drive the same activity through pause, stop, restart and recreate.
	 */
	private ActivityController<Audio229331> controller;
	private Audio229331 activity;
	/**
	 * The playback service the screen controls; tests check its state as well as the views.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		// The app is readied before the service is fetched, and setup() then takes the screen
		// through create, start and resume.
		Host.app();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio229331.class).setup();
		activity = controller.get();
		Host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Also passed as the assertion message, so a failing check prints the whole screen.
	 */
	private String screen() {
		return Host.describe(activity);
	}

	@Test
	public void showsTheTitleAndTheExpandedList() {
		assertTrue(screen(), screen().contains("Title: Playlist Three"));
		// Rows count from zero: rows 0 to 2 hold Tone I, J and K, each shown as title and
		// description joined by a bar.
		assertTrue(screen(), screen().contains("Row 2: Tone K|One more test tone, listed in a playlist file."));
	}

	@Test
	public void tappingARowPlaysIt() {
		Host.tapRow(activity, 2);
		assertTrue(service.isPlaying());
		assertEquals("Tone K", text(R.id.track_title));
		// The three second tone shows its total length as minutes and seconds, 0:03.
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(screen(), screen().contains("Row 2 (current): Tone K|One more test tone, listed in a playlist file.|[Playing]"));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		Host.tapRow(activity, 0);
		Host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		// From row 0, next moves to Tone J and previous comes back to Tone I.
		Host.click(activity, R.id.next);
		assertEquals("Tone J", text(R.id.track_title));
		Host.click(activity, R.id.prev);
		assertEquals("Tone I", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would call it; 2000 ms must reach
		// the service unchanged and show as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.settle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
		Host.click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The repeat indicator steps from off to one track, and the menu then sets all tracks and
		// turns shuffle off.
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		Host.menu(activity, R.id.repeat_mode_all);
		Host.menu(activity, R.id.shuffle_mode_off);

		// A second screen checks that the modes were kept: after it plays row 1, the service
		// reports all tracks and sequential, and one more repeat click goes from all tracks to
		// off.
		Audio229331 other = Robolectric.buildActivity(Audio229331.class).setup().get();
		Host.settle();
		Host.tapRow(other, 1);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		Host.click(other, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSaysWhatIsPlayingOrTheStation() {
		Host.menu(activity, R.id.share);
		// With nothing played, the share text names the station; once row 1 plays, it names that
		// track.
		assertEquals("Listening to Goyang Dangdut Hot", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone J", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopAndGoToCurrentTrack() {
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.stop);
		assertTrue(service.isStopped());
		// Stopping clears the title and brings back the play button, and with no current track,
		// go-to-current answers with a toast.
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.menu(activity, R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlaylistIsSavedOnStopAndReloaded() {
		// Pausing and stopping the screen saves the playlist: the manager reports SAVED and the
		// JSON file exists in the app's files.
		controller.pause().stop();
		Host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio229331_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio229331_playlist.json").exists());
		// Broadcasts are cleared so that only those sent after the restart are matched, by the end
		// of their action.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		Host.settle();
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
				intent -> intent.getAction().endsWith("Audio229331.PlaylistManager.broadcast.PLAYLIST_LOADED")));
		assertTrue(screen(), screen().contains("Row 2: Tone K|"));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndSurvivesRotation() {
		Host.contextMenu(activity, 2, "Track info");
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTone K\nArtist\nTest Artist\nAlbum\nMore Test Tones\nYear\n2025\n"
				+ "Description\nOne more test tone, listed in a playlist file."));
		// recreate() rebuilds the activity as a configuration change would, so the activity is
		// fetched again, and the open dialog must still show the album.
		controller.recreate();
		activity = controller.get();
		Host.settle();
		assertTrue(screen(), screen().contains("Album\nMore Test Tones"));
	}

	/** Restarts the screen on a saved playlist of one track. */
	private void openSaved(String uri, String title, String description, String type) throws IOException {
		// Writes a one-track playlist file under the given asset path and file name, then replaces
		// the activity field with a new screen built on it.
		Host.savePlaylist(activity, "Audio229331/playlist_710808_574534_229331", "Audio229331_playlist.json", uri, title, description, type);
		activity = Robolectric.buildActivity(Audio229331.class).setup().get();
		Host.settle();
	}

	private static String live(HttpServer server) {
		// The server's bound port is read back because the tests start it on port 0.
		return "http://localhost:" + server.getAddress().getPort() + "/live";
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
		// The status page fields map as the expected dialog shows: 3 listeners of a limit of 5,
		// peak 10, maximum 100, 128 kbps and the song Live Song, with the second field, 1, shown
		// as online.
		HttpServer server = Host.streamServer(0, "<html><body>3,1,10,100,5,128,Live Song</body></html>", new int[1]);
		try {
			openSaved(live(server), "Live", "A live stream", "stream");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Live\n\nLive Song\nStream status\nStream is online\nListeners: 3 of 5\n"
					+ "Peak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps\nDescription\nA live stream"));
		} finally {
			// Stopped in finally so the server is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aStreamWithNoReadableStatusIsNotAskedAgain() throws Exception {
		int[] requests = new int[1];
		// The page has no status fields, so the dialog falls back to title and description; a
		// second lookup must not fetch again, leaving the count at 1.
		HttpServer server = Host.streamServer(0, "<html><body>Not a status</body></html>", requests);
		try {
			openSaved(live(server), "Silent", "A live stream", "stream");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Dialog:\nTrack info\nSilent\nDescription\nA live stream"));
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			Host.contextMenu(activity, 0, "Track info");
			assertEquals(1, requests[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws IOException {
		// gone.ogg has no asset behind it, so the dialog shows only the saved title, the
		// description and its OK button.
		openSaved("gone.ogg", "Gone", "A file that is not there", "file");
		Host.contextMenu(activity, 0, "Track info");
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nGone\nDescription\nA file that is not there\nOK"));
	}

	@Test
	public void trackInfoWithNoTrackPendingClosesWithAToast() {
		// What a restored progress dialog finds when its lookup ended before the screen was recreated
		activity.showDialog(3);
		Host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets the dialog without dismissing it, as Android would
		assertEquals(null, shadowOf(activity).getDialogById(3));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws IOException {
		ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
		// Write-settings is refused through AppOps, so setting a ringtone first shows the settings
		// permission dialog.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Host.contextMenu(activity, 0, "Set as ringtone");
		assertTrue(screen(), screen().contains("Setting a sound needs permission to modify system settings."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Its positive button opens the system write-settings screen for this package, started for
		// a result.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.nortetec.Goyang.Dangdut.Hot", settings.intent.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With write-settings now allowed and a storage rationale due, the settings result leads
		// to the storage dialog, whose positive button requests the permission with code 1.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertTrue(screen(), screen().contains("Saving the track as a sound needs permission to write to storage."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		Host.settle();
		// Denying storage leaves the default ringtone unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// With storage granted, each of three rows sets one kind of sound, and Host then checks
		// the default sounds.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.contextMenu(activity, 0, "Set as ringtone");
		Host.contextMenu(activity, 1, "Set as notification sound");
		Host.contextMenu(activity, 2, "Set as alarm sound");
		Host.assertDefaultSoundsAreOgg(activity);
	}

	@Test
	public void shareATrackFromItsRow() {
		Host.contextMenu(activity, 2, "Share track");
		Intent share = shadowOf(activity).getNextStartedActivity();
		// A share from a row adds the track's artist and album in brackets after its title.
		assertEquals("Listening to Tone K (Test Artist, More Test Tones)", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
