/*
 * Drives the Audio229332 player screen under Robolectric over a four-row playlist and checks its
 * rows, controls, modes, sharing, saving, track info and default sounds. setUp builds a resumed
 * screen over the shared AudioService, and each test acts through Host helpers, then checks the
 * service, single views, toasts, started intents or the screen text dump from screen(). Beyond
 * what the other player screens are checked for, it checks that the screen's broadcast receivers
 * are not exported. It also checks that a stream whose status page stops being readable is asked
 * again once and then no more. Some checks read the activity's pendingItem, showingTrackInfo and
 * trackInfoShoutcast fields directly.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio229332Test {
	/**
	 * Kept so the same activity can be paused, stopped, restarted and resumed in the save test.
	 */
	private ActivityController<Audio229332> controller;
	private Audio229332 activity;
	private AudioService service;

	@Before
	public void setUp() {
		// The app is readied before the service is fetched and the screen is built and resumed.
		Host.app();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio229332.class).setup();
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
	 * Takes the next started activity off the queue, so each call reads one share intent, in
	 * order.
	 */
	private String shared() {
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsTheTitleAndTheExpandedPlaylist() {
		assertTrue(screen(), screen().contains("Title: Playlist Four"));
		// Rows 0 to 2 must follow each other, and row 3 must also be present.
		assertTrue(screen(), screen().contains("Row 0: Tone M|A three second test tone at 523 Hz.\n"
				+ "Row 1: Tone N|A three second test tone at 587 Hz.\nRow 2: Tone O|Two more test tones"));
		assertTrue(screen(), screen().contains("Row 3: Tone P|"));
	}

	@Test
	public void itsReceiversTakeNoBroadcastFromOtherApps() {
		// Every registered receiver must carry RECEIVER_NOT_EXPORTED; the failure message names
		// the receiver that breaks this.
		int own = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			assertEquals(receiver.toString(), Context.RECEIVER_NOT_EXPORTED, receiver.flags);
			// Counts only receivers whose class is nested in Audio229332, so receivers that other
			// code registers do not change the total of 3.
			own += receiver.broadcastReceiver.getClass().getEnclosingClass() == Audio229332.class ? 1 : 0;
		}
		assertEquals(3, own);
	}

	@Test
	public void tappingARowPlaysIt() {
		Host.tapRow(activity, 3);
		assertTrue(service.isPlaying());
		assertEquals("Tone P", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		// Tone P is the last row, 3, and is marked current and playing.
		assertTrue(screen(), screen().contains("Row 3 (current): Tone P|Two more test tones, listed in a playlist file.|[Playing]"));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		Host.tapRow(activity, 1);
		Host.click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Host.click(activity, R.id.play);
		assertTrue(service.isPlaying());
		// From row 1, next reaches Tone O, and two steps back land on Tone M in row 0.
		Host.click(activity, R.id.next);
		assertEquals("Tone O", text(R.id.track_title));
		Host.click(activity, R.id.prev);
		Host.click(activity, R.id.prev);
		assertEquals("Tone M", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A user seek to 1000 ms reaches the service unchanged and shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		Host.settle();
		assertEquals(1000, service.getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
		Host.click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The repeat indicator moves from off to one track before the menu sets all tracks and
		// turns shuffle off.
		Host.click(activity, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		Host.menu(activity, R.id.repeat_mode_all);
		Host.menu(activity, R.id.shuffle_mode_off);

		// A new screen reads the kept modes back: the service reports all tracks and sequential,
		// and one repeat click then turns repeat off.
		Audio229332 other = Robolectric.buildActivity(Audio229332.class).setup().get();
		Host.settle();
		Host.tapRow(other, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		Host.click(other, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSaysWhatIsPlayingTheSelectedTrackOrTheStation() {
		Host.menu(activity, R.id.share);
		// With nothing played, the share text names the station.
		assertEquals("Listening to Goyang Dangdut Hot", shared());
		Host.tapRow(activity, 1);
		Host.menu(activity, R.id.share);
		assertEquals("Listening to Tone N", shared());
		// After row 2 plays and is stopped, sharing still names Tone O, now with its tags in
		// brackets.
		Host.tapRow(activity, 2);
		Host.menu(activity, R.id.stop);
		Host.menu(activity, R.id.share);
		assertEquals("Listening to Tone O (Test, Test Artist, More Test Tones)", shared());
	}

	@Test
	public void stopAndGoToCurrentTrack() {
		Host.tapRow(activity, 0);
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
		assertEquals(PlaylistStatus.SAVED, Audio229332_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio229332_playlist.json").exists());
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		Host.settle();
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
				intent -> intent.getAction().endsWith("Audio229332.PlaylistManager.broadcast.PLAYLIST_LOADED")));
		// The reloaded list is checked through row 2, whose share text must still carry its tags.
		Host.contextMenu(activity, 2, "Share track");
		assertEquals("Listening to Tone O (Test, Test Artist, More Test Tones)", shared());
	}

	@Test
	public void trackInfoShowsTheFileTags() {
		Host.contextMenu(activity, 1, "Track info");
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nTone N\nArtist\nTest Artist\nAlbum\nTest Tones\nYear\n2022\n"
				+ "Description\nA three second test tone at 587 Hz."));
	}

	/** Restarts the screen on a saved playlist of one track, as its manager would load it. */
	private void openSaved(String uri, String type) throws IOException {
		// Writes a one-track playlist with the fixed title Gone and description Not there, then
		// replaces the activity field with a new screen built on it.
		Host.savePlaylist(activity, "Audio229332/playlist_710808_574534_229332", "Audio229332_playlist.json", uri, "Gone", "Not there", type);
		activity = Robolectric.buildActivity(Audio229332.class).setup().get();
		Host.settle();
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws IOException {
		openSaved("missing.ogg", "file");
		Host.contextMenu(activity, 0, "Track info");
		assertTrue(screen(), screen().contains("Dialog:\nTrack info\nGone\nDescription\nNot there\nOK"));
		// Once the fallback dialog is shown, the activity's pending item is cleared.
		assertEquals(null, activity.pendingItem);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void trackInfoWithNoItemSaysSo() {
		// Showing dialog 3 with no item pending ends in a toast instead of a lookup.
		activity.showDialog(3);
		Host.settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusOnceItIsUnreadable() throws IOException {
		// The page is kept in an array so the handler sees the change made later in the test, and
		// requests counts each fetch.
		String[] page = {"<html><body>4,1,9,50,6,64,Live Song</body></html>"};
		int[] requests = new int[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The handler serves /7.html while the track's address ends in /live, so requests only
		// grows when the status page is fetched from the stream's host and port.
		server.createContext("/7.html", exchange -> {
			requests[0]++;
			exchange.sendResponseHeaders(200, page[0].length());
			exchange.getResponseBody().write(page[0].getBytes());
			exchange.close();
		});
		server.start();
		try {
			openSaved("http://localhost:" + server.getAddress().getPort() + "/live", "stream");
			Host.contextMenu(activity, 0, "Track info");
			// The fields give 4 listeners of a limit of 6, peak 9, maximum 50 and 64 kbps, with
			// Live Song as the title.
			assertTrue(screen(), screen().contains("Gone\n\nLive Song\nStream status\nStream is online\nListeners: 4 of 6\n"
					+ "Peak listeners: 9\nMaximum listeners: 50\nBitrate: 64 kbps\nDescription\nNot there"));
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			// From here on the page is unreadable.
			page[0] = "<html><body>Down</body></html>";
			Host.contextMenu(activity, 0, "Track info");
			// The second lookup still opens the dialog, now with an empty status.
			assertTrue(activity.showingTrackInfo);
			assertEquals("", activity.trackInfoShoutcast);
			Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
			Host.contextMenu(activity, 0, "Track info");
			// The third lookup does not fetch at all, so the page was asked for only twice.
			assertEquals(2, requests[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSound() throws IOException {
		ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
		// Write-settings is refused through AppOps, so the first set shows the settings permission
		// dialog.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Host.contextMenu(activity, 0, "Set as ringtone");
		assertTrue(screen(), screen().contains("Setting a sound needs permission to modify system settings."));
		Host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Storage is granted before the settings result arrives, so no storage dialog is checked,
		// and the remaining sounds are set from rows 1 and 3.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		Host.contextMenu(activity, 1, "Set as notification sound");
		Host.contextMenu(activity, 3, "Set as alarm sound");
		Host.assertDefaultSoundsAreOgg(activity);
	}

	@Test
	public void shareATrackFromItsRow() {
		Host.contextMenu(activity, 3, "Share track");
		// Tone P's share adds its tags, while Tone M's carries only its title.
		assertEquals("Listening to Tone P (Test, Test Artist, More Test Tones)", shared());
		Host.contextMenu(activity, 0, "Share track");
		assertEquals("Listening to Tone M", shared());
	}
}
