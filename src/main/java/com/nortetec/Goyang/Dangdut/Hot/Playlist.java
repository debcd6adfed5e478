package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.nortetec.Goyang.Dangdut.Hot.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current selection, the play and repeat modes that choose the
 * next track, and an id that is both its identity and its asset folder.
 */
public class Playlist {

	public enum PlayMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the selection moves on: a user's request, or the end of the current track.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static final Random random = new Random();

	public final String id;
	public final String name;
	public final String folder;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public PlaylistSource source;
	public String ownerClassName;
	public PlayMode playMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/** The order in which the shuffle mode plays the items, as indices into items. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		// The asset folder is the id itself. Playlist files in it are read as id + "/" + file.
		folder = builder.id;
		creator = builder.creator;
		info = builder.info;
		annotation = builder.annotation;
		image = builder.image;
		source = builder.source;
		ownerClassName = builder.ownerClassName;
		playMode = builder.playMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<AudioItem>(builder.items);
		// items never changes after this point, so order always has one slot per item.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// currentIndex is still -1 here, so the first shuffle keeps no item in front.
		if (playMode == PlayMode.SHUFFLE) {
			shuffle();
		}
	}

	/**
	 * A playlist is dynamic when one of its tracks is a playlist file that has to be expanded into
	 * the tracks it lists.
	 *
	 * @return true when a track of the arrays is a playlist file.
	 */
	static boolean isExpandable(Context context, int trackTypesId, int filesId) {
		String[] types = context.getResources().getStringArray(trackTypesId);
		String[] files = context.getResources().getStringArray(filesId);
		for (int i = 0; i < files.length; i++) {
			// When the types array is shorter than the files array, only the .m3u name decides.
			if (isPlaylistFile(files[i], i < types.length ? types[i] : null)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String file, String type) {
		// The extension is checked without case, so "LIST.M3U" counts.
		return TrackType.fromName(type) == TrackType.PLAYLIST || file.toLowerCase().endsWith(".m3u");
	}

	/**
	 * Playlists are shared by the screens and the playback service without locks, so they are
	 * compared and changed on the main thread only.
	 */
	static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are used on the main thread only");
		}
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return The item at the index, null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Only the first match is returned, so a later duplicate of the URI is not found.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return The selected index, -1 when nothing is selected.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An invalid index clears the selection instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when nothing is selected.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return true when the other playlist has this one's identity, whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return true when the other object is this playlist, or one of the same identity with the
	 * same tracks in the same order.
	 */
	public boolean isEqualTo(Object other) {
		if (this == other) {
			return true;
		}
		// The counts are compared first so the loop below can index the other's items.
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).getCount() != getCount()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when both playlists play their items in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Sequential playlists of equal size always match. A shuffled one matches only the same
		// drawn order.
		return other != null && Arrays.equals(sequence(), other.sequence());
	}

	/**
	 * Draws a new play order for the shuffle mode, starting with the current item.
	 */
	public void shuffle() {
		// With 5 items and current 2, the order is 2 followed by 0, 1, 3 and 4 shuffled. With
		// nothing selected, all items are shuffled.
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indices.add(i);
			}
		}
		Collections.shuffle(indices, random);
		if (currentIndex != -1) {
			indices.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = indices.get(i);
		}
	}

	/**
	 * Selects the next item in play order. At the end of the list the selection wraps around when
	 * all tracks repeat or the user asked for it; a finished track that repeats stays selected.
	 *
	 * @return false when playback has reached the end.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK holds only when a track completes. A manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int[] sequence = sequence();
		// This is -1 when nothing is selected, so the step below selects sequence[0].
		int position = position(sequence);
		if (position + 1 < sequence.length) {
			currentIndex = sequence[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = sequence[0];
		} else {
			// The selection stays on the last item.
			return false;
		}
		return true;
	}

	/**
	 * Selects the previous item in play order, the last one from the first.
	 */
	public void previous() {
		if (!items.isEmpty()) {
			int[] sequence = sequence();
			int position = position(sequence);
			// From the first item, or with nothing selected, the last item in play order is
			// selected.
			currentIndex = sequence[position > 0 ? position - 1 : sequence.length - 1];
		}
	}

	private int[] sequence() {
		if (playMode == PlayMode.SHUFFLE) {
			// This is the order array itself, not a copy, so callers only read it.
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private int position(int[] sequence) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from a screen's track arrays, expanding the playlist files among them into
	 * the tracks they list. The build may be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		/** Where playlist files are read from; set by the screens' builders. */
		private static AssetManager assets;

		public String id;
		public String name;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public String ownerClassName;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean addingTracks;
		private volatile boolean building;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			// The assets are static, so this sets them for every builder, including those made
			// from an id and name.
			assets = context.getApplicationContext().getAssets();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
			Resources resources = context.getResources();
			return addTracks(
					resources.getStringArray(filesId),
					resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId),
					resources.getStringArray(trackTypesId));
		}

		/**
		 * Adds a track for each file; a playlist file (.m3u, in the asset folder or at an address)
		 * adds the tracks it lists instead. A playlist file that cannot be read fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			addingTracks = true;
			// A cancel from another thread stops adding after the current file.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// trackTypes, titles and descriptions must be at least as long as files, or
				// indexing them throws.
				if (isPlaylistFile(files[i], trackTypes[i])) {
					try {
						expand(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						// The remaining files are still added, but build then returns null.
						failed = true;
					}
				} else {
					items.add(new AudioItem(titles[i], files[i], descriptions[i], TrackType.fromName(trackTypes[i])));
				}
			}
			addingTracks = false;
			return this;
		}

		/**
		 * Reads an extended M3U file: "#EXTINF:seconds,Artist - Title" names the next entry,
		 * "#EXTALB:" and "#EXTGENRE:" hold for the entries after them.
		 */
		private void expand(String file, String description) throws IOException {
			// id must be set before this point: "x.m3u" in playlist "p" opens the asset "p/x.m3u".
			InputStream in = file.contains("://") ? new URL(file).openStream() : assets.open(id + "/" + file);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String title = null;
				String artist = null;
				String album = null;
				String genre = null;
				for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:123,Ann - Song" gives artist "Ann" and title "Song". Without "
						// - ", the artist is null and the whole text is the title.
						title = line.substring(line.indexOf(',') + 1).trim();
						int dash = title.indexOf(" - ");
						artist = dash == -1 ? null : title.substring(0, dash);
						title = dash == -1 ? title : title.substring(dash + 3);
					} else if (line.startsWith("#EXTALB:")) {
						// 8 is the length of "#EXTALB:". The 10 below is the length of
						// "#EXTGENRE:".
						album = line.substring(8).trim();
					} else if (line.startsWith("#EXTGENRE:")) {
						genre = line.substring(10).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// An entry with no #EXTINF before it takes its own line as its title.
						AudioItem item = new AudioItem(title != null ? title : line, line, description, TrackType.FILE);
						item.artist = artist;
						item.album = album;
						item.genre = genre;
						items.add(item);
						// Title and artist apply to one entry only, while album and genre carry on
						// to later entries.
						title = null;
						artist = null;
					}
				}
			} finally {
				in.close();
			}
		}

		/**
		 * @return The playlist, null when a playlist file could not be read or the build was
		 * cancelled.
		 */
		public Playlist build() {
			building = true;
			// A failed or cancelled build gives null, even when tracks were added.
			Playlist playlist = failed || cancelled ? null : new Playlist(this);
			building = false;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isAddingTracks() {
			return addingTracks;
		}

		public boolean isBuilding() {
			return building;
		}
	}

	/**
	 * Writes a playlist to a file of the app's files dir, with the time it was written, and reads
	 * it back. The state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by end.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file that was opened was written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject file;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it cannot be read or is not a playlist.
		 */
		public void open(Context context, String filename) throws IOException {
			state = LoaderState.READING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream contents = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					contents.write(buffer, 0, count);
				}
				file = new JSONObject(contents.toString("UTF-8"));
				// A file without a timestamp fails as not being a playlist.
				timestamp = file.getLong("timestamp");
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/**
		 * @return The playlist of the file that was opened.
		 */
		public Playlist read(Context context) throws IOException {
			state = LoaderState.READING;
			try {
				// This needs a successful open first, because file is null before it. id is
				// required, while a missing optional field reads as null.
				PlaylistBuilder builder = new PlaylistBuilder(file.getString("id"), file.optString("name", null));
				builder.creator = file.optString("creator", null);
				builder.info = file.optString("info", null);
				builder.annotation = file.optString("annotation", null);
				builder.image = file.optString("image", null);
				builder.ownerClassName = file.optString("ownerClassName", null);
				// valueOf throws IllegalArgumentException for an unknown name, and that is
				// reported as FAILED.
				builder.playMode = PlayMode.valueOf(file.getString("playMode"));
				builder.repeatMode = RepeatMode.valueOf(file.getString("repeatMode"));
				JSONArray tracks = file.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.getString("uri"),
							track.optString("description", null), TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					item.genre = track.optString("genre", null);
					builder.items.add(item);
				}
				// This builder is never cancelled and never fails, because addTracks is not called
				// on it, so the result is not null.
				Playlist result = builder.build();
				// A stored index that is out of range clears the selection.
				result.setCurrentIndex(file.getInt("currentIndex"));
				end(LoaderState.DONE);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the current time.
		 */
		public void write(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("title", item.title)
							.put("uri", item.uri)
							.put("description", item.description)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year)
							.put("genre", item.genre)
							.put("type", item.trackType.name()));
				}
				// With org.json, putting a null value leaves the key out, and read gets null back
				// through optString.
				JSONObject json = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("creator", playlist.creator)
						.put("info", playlist.info)
						.put("annotation", playlist.annotation)
						.put("image", playlist.image)
						.put("ownerClassName", playlist.ownerClassName)
						.put("playMode", playlist.playMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex)
						.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/** A cancel that came in meanwhile is kept. */
		private void end(LoaderState next) {
			// A cancel during open, for example, leaves CANCELLED rather than DONE.
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
