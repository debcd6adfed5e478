/*
 * Tests AudioService under Robolectric on a four-track playlist built from resources, whose titles
 * run Tone A to Tone D. Host's MediaPlayer shadow gives every source a duration of TRACK_MILLIS,
 * so finishTrack ends whichever track is playing by advancing the main looper's clock. send starts
 * the service with one of the service's own action names and an optional track index, then lets
 * Host settle. broadcasts then collects the state, now-playing text and error broadcasts in the
 * order they were sent.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = Host.app();
		// The instance is fetched before setPlaylist, so the playlist is set on the same instance
		// that send's intents reach through Host.
		service = Host.service(AudioService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio229328/playlist_710808_574534_229328";
		playlist = builder.fromResources(app, R.array.Audio229328_track_files, R.array.Audio229328_track_titles,
				R.array.Audio229328_track_descriptions, R.array.Audio229328_track_types).build();
		service.setPlaylist(playlist);
	}

	/**
	 * A trackIndex of -1 sends no index extra.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		app.startService(intent);
		Host.settle();
	}

	/** The states and texts the service broadcast since the last call. */
	private List<String> broadcasts() {
		List<String> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				result.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction())) {
				result.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			} else if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
				result.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return result;
	}

	private void finishTrack() {
		// Moves the clock forward by one full track, then settles so that the service's reaction
		// to the track's end is run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
		Host.settle();
	}

	@Test
	public void playsTheChosenTrack() {
		send(service.getPlayAction(), 1);
		// The title comes first, then Preparing, then Playing.
		assertEquals(List.of("Tone B", "Preparing", "Playing"), broadcasts());
		assertTrue(service.isPlaying());
		assertEquals("tone_b.ogg", service.getCurrentItem().uri);
		assertEquals(Host.TRACK_MILLIS, service.getDuration());
		service.seekTo(1000);
		Host.settle();
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void pausesResumesSkipsAndStops() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Tone A", "Preparing", "Playing", "Paused", "Playing"), broadcasts());
		send(service.getNextAction(), -1);
		assertEquals("Tone B", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		// From Tone B, previous goes to Tone A and then wraps to the last track, Tone D.
		send(service.getPreviousAction(), -1);
		assertEquals("Tone D", service.getNowPlayingText());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void followsTheRepeatModeWhenATrackEnds() {
		// ONE_TRACK replays Tone D; ALL_TRACKS then wraps from Tone D to Tone A; OFF on the last
		// track stops.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 3);
		finishTrack();
		assertEquals("Tone D", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals("Tone A", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 3);
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// The current index is set before the shuffle; four track ends must visit all four titles
		// and then stop.
		playlist.shuffle();
		send(service.getPlayAction(), 2);
		Set<String> played = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			played.add(service.getNowPlayingText());
			finishTrack();
		}
		assertEquals(Set.of("Tone A", "Tone B", "Tone C", "Tone D"), played);
		assertTrue(service.isStopped());
	}

	@Test
	public void interstitialPausesAndResumesOnlyWhatPlays() {
		// With nothing playing, pausing records no item and resuming starts nothing.
		InterstitialHelperBase.pauseAudioIfPlaying(app);
		Host.settle();
		InterstitialHelperBase.resumeAudioIfPaused();
		Host.settle();
		assertTrue(service.isStopped());
		assertNull(InterstitialHelperBase.pausedItem);

		send(service.getPlayAction(), 1);
		InterstitialHelperBase.pauseAudioIfPlaying(app);
		Host.settle();
		assertTrue(service.isPaused());
		assertEquals("tone_b.ogg", InterstitialHelperBase.pausedItem.uri);
		InterstitialHelperBase.resumeAudioIfPaused();
		Host.settle();
		assertTrue(service.isPlaying());
		assertNull(InterstitialHelperBase.pausedItem);
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		// A file track whose file does not exist sends Stopped and then the error naming its
		// title.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio229328/missing", null);
		builder.addTracks(new String[] {"gone.ogg"}, new String[] {"Gone"}, new String[] {""}, new String[] {"file"});
		service.setPlaylist(builder.build());
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Stopped", "Unable to play Gone"), broadcasts());
	}
}
