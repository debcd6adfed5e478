/*
 * Robolectric tests that drive the Audio229328 screen as a user would, through row taps, clicks,
 * options and context menu items, dialog buttons, seek bar moves and lifecycle changes. They check
 * the screen text, toasts, started intents and the AudioService. Each test begins from setUp,
 * which prepares the app and service through Host and builds the activity to resumed. The
 * playlist's rows are Tone A to Tone D. Stream tests serve a status page from a local HttpServer
 * and rebuild the screen on a saved one-item playlist.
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
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio229328Test {
	private ActivityController<Audio229328> controller;
	private Audio229328 activity;
	private AudioService service;

	@Before
	public void setUp() {
		// The service is fetched before the activity is built, and the tests assert on this same
		// instance.
		Host.app();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio229328.class).setup();
		activity = controller.get();
		// Settles once after setup so every test starts from the screen after its start-up work.
		Host.settle();
	}

	private String text(int id) {
		// The view must be a TextView, otherwise the cast throws.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheExpandedPlaylist() {
		String screen = Host.describe(activity);
		// Host.describe lists rows as "Row N: title|description", so row 3 is the fourth track.
		assertTrue(screen, screen.contains("Title: Playlist One"));
		assertTrue(screen, screen.contains("Row 3: Tone D|Two more test tones"));
	}

	@Test
	public void tappingARowPlaysIt() {
		Host.tapRow(activity, 2);
		assertTrue(service.isPlaying());
		assertEquals("Tone C", text(R.id.track_title));
		// Tracks are Host.TRACK_MILLIS long and the total shows "0:03", which TimeFormat gives for
		// 3000 to 3999 ms (3000 / 1000 = 3 seconds, padded to two digits).
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		// "(current)" and "[Playing]" come from the adapter's activated row and visible playing
		// mark.
		assertTrue(Host.describe(activity), Host.describe(activity).contains("Row 2 (current): Tone C|Two more test tones, listed in a playlist file.|[Playing]"));
	}

	private String screen() {
		return Host.describe(activity);
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		Host.tapRow(activity, 0);
		Host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		// Pausing swaps the pause button for the play button, and playing swaps them back.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// From Tone A, next gives Tone B and prev returns to Tone A.
		Host.click(activity, R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		Host.click(activity, R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A user seek to 2000 ms must reach the service and show as "0:02" (2000 / 1000 = 2
		// seconds).
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.settle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
		// The repeat indicator steps from off to the current track and then to all tracks, each
		// with its toast; the menu then sets single-track repeat and shuffle off.
		Host.click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		Host.menu(activity, R.id.repeat_mode_single);
		Host.menu(activity, R.id.shuffle_mode_off);

		// A second activity is built beside the first, so the modes it shows must come from
		// outside the first instance.
		Audio229328 other = Robolectric.buildActivity(Audio229328.class).setup().get();
		Host.settle();
		Host.tapRow(other, 1);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		Host.click(other, R.id.indicator_repeat);
		// From single-track repeat, the indicator's next step is repeat all.
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSaysWhatIsPlayingOrTheStation() {
		Host.menu(activity, R.id.share);
		// Before any track is chosen, the share text names the station.
		assertEquals("Listening to Goyang Dangdut Hot", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopGoToCurrentTrackAndPreferencesFromTheMenu() {
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.stop);
		// Stop clears the track title and shows play, after which the screen has no current track
		// to scroll to.
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.menu(activity, R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		Host.menu(activity, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner() {
		// The refresh item shows an action view (the spinner) while work runs and clears it once
		// settled, leaving the manager's status SAVED.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() != null);
		Host.settle();
		assertEquals(null, refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio229328_PlaylistManager.getStatus(activity));
	}

	@Test
	public void thePlaylistIsSavedOnStopAndReloaded() {
		// Pausing and stopping saves the playlist to Audio229328_playlist.json in the app's files.
		controller.pause().stop();
		Host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio229328_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio229328_playlist.json").exists());
		// Broadcasts are cleared before restarting so the PLAYLIST_LOADED check can only match the
		// reload.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		Host.settle();
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
				intent -> intent.getAction().endsWith("PlaylistManager.broadcast.PLAYLIST_LOADED")));
		assertTrue(screen(), screen().contains("Row 3: Tone D|"));
	}

	@Test
	public void trackInfoShowsTheFileTagsAndSurvivesRotation() {
		Host.contextMenu(activity, 0, "Track info");
		// The dialog shows the title, the file's artist, album and year tags and then the
		// description.
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTone A\nArtist\nTest Artist\nAlbum\nTest Tones\nYear\n2020\nDescription\nA three second test tone at 440 Hz."));
		// The activity field is replaced after recreate because screen() reads it; the dialog must
		// come back in the new activity.
		controller.recreate();
		activity = controller.get();
		Host.settle();
		assertTrue(screen(), screen().contains("Artist\nTest Artist"));
	}

	/** Restarts the screen on a saved playlist of one live stream. */
	private void openStream(String address, String title) throws IOException {
		// Writes a one-track playlist of type "stream" and builds a new activity on it; the field
		// then points at the new one.
		Host.savePlaylist(activity, "Audio229328/playlist_710808_574534_229328", "Audio229328_playlist.json", address, title, "A live stream", "stream");
		activity = Robolectric.buildActivity(Audio229328.class).setup().get();
		Host.settle();
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
		// The expected dialog places the served fields under their labels: 3 and 5 as "Listeners:
		// 3 of 5", 10 as peak, 100 as maximum, 128 as the bitrate and the last field as the song
		// title.
		HttpServer server = Host.streamServer(0, "<html><body>3,1,10,100,5,128,Live Song</body></html>", new int[1]);
		try {
			openStream("http://localhost:" + server.getAddress().getPort() + "/live", "Live");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Live\n\nLive Song\nStream status\nStream is online\nListeners: 3 of 5\n"
					+ "Peak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps\nDescription\nA live stream"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamWithNoReadableStatusIsNotAskedAgain() throws Exception {
		// A one-element array lets the server's handler count requests where the test can read
		// them.
		int[] requests = new int[1];
		HttpServer server = Host.streamServer(0, "<html><body>Not a status</body></html>", requests);
		try {
			openStream("http://localhost:" + server.getAddress().getPort() + "/live", "Silent");
			Host.contextMenu(activity, 0, "Track info");
			assertTrue(screen(), screen().contains("Dialog:\nTrack info\nSilent\nDescription\nA live stream"));
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			Host.contextMenu(activity, 0, "Track info");
			// A single request after two dialogs shows that an unreadable status page is
			// remembered and not fetched again.
			assertEquals(1, requests[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws IOException {
		ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
		// With the write-settings app op refused, setting a sound first shows an explanation
		// dialog.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Host.contextMenu(activity, 0, "Set as ringtone");
		assertTrue(screen(), screen().contains("Setting a sound needs permission to modify system settings."));
		Host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling that dialog starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

		Host.contextMenu(activity, 0, "Set as ringtone");
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		// Accepting opens the system's write-settings page for this package, for a result.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.nortetec.Goyang.Dangdut.Hot", settings.intent.getDataString());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once settings are allowed, a rationale dialog for storage is expected, and its
		// acceptance requests the permission with code 1.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertTrue(screen(), screen().contains("Saving the track as a sound needs permission to write to storage."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		Host.settle();
		// A denied storage result leaves the default ringtone unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted, rows 0 to 2 each set one of the three sound types.
		Host.contextMenu(activity, 0, "Set as ringtone");
		Host.contextMenu(activity, 1, "Set as notification sound");
		Host.contextMenu(activity, 2, "Set as alarm sound");
		Host.assertDefaultSoundsAreOgg(activity);
	}

	@Test
	public void aSoundIsRefusedForALiveStreamOrWithoutStorage() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openStream("http://localhost/live", "Live");
		Host.contextMenu(activity, 0, "Set as alarm sound");
		// A live stream is refused as a sound with a toast naming the sound type.
		assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
		// With external storage removed, setting a sound is refused even for a type different from
		// the one above.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.contextMenu(activity, 0, "Set as notification sound");
		assertEquals("The notification sound cannot be set without external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackFromItsRow() {
		Host.contextMenu(activity, 3, "Share track");
		Intent share = shadowOf(activity).getNextStartedActivity();
		// A row's share text adds the file's artist and album in parentheses.
		assertEquals("Listening to Tone D (Test Artist, More Test Tones)", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
