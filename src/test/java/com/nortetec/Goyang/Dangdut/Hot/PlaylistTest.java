/*
 * Unit tests for Playlist navigation under repeat modes and shuffle, for order and equality
 * checks, for how AudioItem classifies its URI and survives a Parcel, and for isExpandable on
 * track resource arrays. The helper playlist() passes the same strings as its first three arrays
 * and "file" as every type.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(String... uris) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", null);
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "file");
		return builder.addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist("a", "b", "c");
		playlist.setCurrentIndex(2);
		// At the last index, a COMPLETED advance in the default repeat mode returns false, while a
		// MANUAL advance wraps to 0. previous() from 0 wraps back to 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 2 when a track completes, but a MANUAL advance still moves on
		// and wraps to 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps from the last index to 0 even on completion.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = playlist("a", "b", "c", "d", "e");
		Playlist sequential = playlist("a", "b", "c", "d", "e");
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		// Shuffling after setCurrentIndex(3) keeps track 3 first. That is why seen[3] is preset
		// and four advances must visit the four other indices once each.
		playlist.shuffle();
		boolean[] seen = new boolean[5];
		seen[3] = true;
		for (int i = 0; i < 4; i++) {
			assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
			assertFalse(seen[playlist.getCurrentIndex()]);
			seen[playlist.getCurrentIndex()] = true;
		}
		// Once every track has played, a fifth COMPLETED advance returns false.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertTrue(playlist.hasSameOrder(playlist));
		playlist.playMode = Playlist.PlayMode.SEQUENTIAL;
		// Switching back to SEQUENTIAL restores the original order, so the list compares equal to
		// an unshuffled copy; a copy one track shorter does not.
		assertTrue(playlist.hasSameOrder(sequential));
		assertTrue(playlist.isEqualTo(sequential));
		assertFalse(playlist.isEqualTo(playlist("a", "b", "c", "d")));
	}

	@Test
	public void itemsKnowTheirKindAndSurviveAParcel() {
		AudioItem asset = new AudioItem("A", "a.ogg", "", AudioItem.TrackType.FILE);
		AudioItem remote = new AudioItem("R", "http://localhost/r.ogg", "", AudioItem.TrackType.FILE);
		AudioItem stream = new AudioItem("S", "http://localhost:8000/live", "", AudioItem.TrackType.fromName("Stream"));
		// A bare name like "a.ogg" is an asset. An http URL of type FILE is remote and cacheable.
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable());
		assertTrue(remote.isRemote() && remote.isCacheable() && !remote.isAsset());
		// The "Stream" type makes the item a live stream: remote but not cacheable.
		assertTrue(stream.isRemote() && !stream.isCacheable() && stream.trackType.isLiveStream());

		remote.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		remote.writeToParcel(parcel, 0);
		// The read must start at position 0, where writeToParcel began.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(remote, copy));
		assertEquals("Artist", copy.artist);
		assertFalse(copy.matches(AudioItem.empty()));
	}

	@Test
	public void aPlaylistIsDynamicWhenItListsAPlaylistFile() {
		// isExpandable is true for the Audio229328 types and files arrays and false when the
		// titles array is passed for both.
		assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio229328_track_types, R.array.Audio229328_track_files));
		assertFalse(Playlist.isExpandable(Host.app(), R.array.Audio229328_track_titles, R.array.Audio229328_track_titles));
	}
}
