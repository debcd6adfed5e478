/*
 * Drives the playlist manager service by sending it intents under Robolectric. It checks the
 * results in two places: the playlist the manager holds statically, and the broadcasts that the
 * shadow application records. setUp installs a template playlist whose id is what EXPAND works
 * from. expand() and load() build the two main commands, and lastBroadcast() reduces the latest
 * broadcast to "ACTION STATUS" text. The tests cover an expand, save and reload round trip, each
 * reason a load reports for loading nothing, a failed expansion, and a CANCEL that reaches two
 * different managers while their EXPAND is still queued.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the actions the manager accepts; the command name is appended to it.
	 */
	private static final String ACTION = "com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.";
	/**
	 * Prefix that lastBroadcast() strips from broadcast actions, leaving only the name, such as
	 * PLAYLIST_SAVED.
	 */
	private static final String BROADCAST = "com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.";
	/**
	 * Extra keys use this prefix, which differs from the action prefix.
	 */
	private static final String EXTRA = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.";
	/**
	 * EXPAND saves to this name because SAVE_AFTER_EXPANDING is true, and LOAD reads it back.
	 */
	private static final String FILE = "Audio229328_playlist.json";
	private Application app;

	@Before
	public void setUp() {
		app = Host.app();
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.id = "Audio229328/playlist_710808_574534_229328";
		// The template's id decides what EXPAND yields: this id gives four tracks, while the id
		// "Audio229328/missing" makes expansion fail.
		Audio229328_PlaylistManager.setPlaylist(template.build());
	}

	/** The EXPAND intent as Audio229328 sends it. */
	private Intent expand() {
		// The explicit component class routes the intent to the manager; the data URI is null.
		return new Intent(ACTION + "EXPAND", null, app, Audio229328_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio229328_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio229328_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio229328_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio229328_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * maxAge is in milliseconds; 86400000 is 24 hours.
	 */
	private Intent load(String filename, long maxAge) {
		return new Intent(ACTION + "LOAD", null, app, Audio229328_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The last broadcast of the manager: its action and status. */
	private String lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		Intent last = intents.get(intents.size() - 1);
		String status = last.getStringExtra(EXTRA + "STATUS");
		// For example, action BROADCAST + "PLAYLIST_NOT_LOADED" with status STALE gives
		// "PLAYLIST_NOT_LOADED STALE", and a broadcast with no status gives just "PLAYLIST_SAVED".
		// With no broadcast recorded, get(-1) throws.
		return last.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : "");
	}

	private void run(Intent intent) {
		app.startService(intent);
		// The assertions after each run() read results at once, so they depend on Host.settle()
		// having let the command finish.
		Host.settle();
	}

	@Test
	public void expandsSavesAndLoadsThePlaylist() {
		run(expand());
		Playlist expanded = Audio229328_PlaylistManager.getPlaylist();
		// PLAYLIST_EXPANDED is sent, but PLAYLIST_SAVED is the last broadcast, so the save happens
		// after the expansion.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(BROADCAST + "PLAYLIST_EXPANDED")));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		assertEquals(4, expanded.getCount());
		// Index 2 is the third of the four tracks.
		AudioItem listed = expanded.getItem(2);
		assertEquals("Tone C", listed.title);
		assertEquals("tone_c.ogg", listed.uri);
		assertEquals("Test Artist", listed.artist);
		assertEquals("More Test Tones", listed.album);
		assertEquals("Test", listed.genre);

		// Clearing the static playlist means the later equality check can only pass if LOAD read
		// the file.
		Audio229328_PlaylistManager.setPlaylist(null);
		run(load(FILE, 86400000));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertTrue(Audio229328_PlaylistManager.getPlaylist().isEqualTo(expanded));
		// The file was saved just now, well inside the 24 hour max age, so the status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio229328_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadTellsWhyNothingWasLoaded() throws Exception {
		run(load("none.json", 86400000));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

		run(expand());
		// The 5 ms sleep makes the file just saved older than the 1 ms max age, so the load
		// reports STALE.
		Thread.sleep(5);
		run(load(FILE, 1));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

		// Mode 0 is MODE_PRIVATE; this replaces the saved playlist with text that does not parse.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("not a playlist".getBytes());
		}
		run(load(FILE, 0));
		// Unreadable content is reported as ERROR_LOADING, not STALE, even with a max age of 0.
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
	}

	@Test
	public void aPlaylistFileThatCannotBeReadFailsTheExpansion() {
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.id = "Audio229328/missing";
		Audio229328_PlaylistManager.setPlaylist(template.build());
		run(expand());
		assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
	}

	@Test
	public void cancelStopsAQueuedExpansion() {
		Audio229328_PlaylistManager manager = Host.service(Audio229328_PlaylistManager.class);
		// CANCEL arrives while EXPAND waits in the queue.
		shadowOf(Host.workerLooper(manager)).pause();
		manager.onStartCommand(expand(), 0, 1);
		manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio229328_PlaylistManager.class), 0, 2);
		shadowOf(Host.workerLooper(manager)).unPause();
		shadowOf(Host.workerLooper(manager)).idle();
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), intents.get(0).getStringExtra(EXTRA + "STATUS"));
		// The cancelled expansion adds no tracks, so item 0 is null.
		assertNull(Audio229328_PlaylistManager.getPlaylist().getItem(0));

		// Audio276166's manager, with no builder of its own yet, reports the cancel once and keeps it.
		shadowOf(app).clearBroadcastIntents();
		// This manager gets an empty playlist built from a fresh builder.
		Audio276166_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
		Audio276166_PlaylistManager other = Host.service(Audio276166_PlaylistManager.class);
		shadowOf(Host.workerLooper(other)).pause();
		other.onStartCommand(new Intent(Audio276166_PlaylistManager.ACTION_EXPAND), 0, 3);
		other.onStartCommand(new Intent(Audio276166_PlaylistManager.ACTION_CANCEL), 0, 4);
		shadowOf(Host.workerLooper(other)).unPause();
		shadowOf(Host.workerLooper(other)).idle();
		// Exactly one broadcast: the cancel is reported once. readStatus then shows the status was
		// kept.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio276166_PlaylistManager.readStatus(app));
	}
}
