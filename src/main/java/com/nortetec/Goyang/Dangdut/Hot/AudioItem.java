package com.nortetec.Goyang.Dangdut.Hot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the screen's asset folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as named in a screen's track types array.
	 */
	public enum TrackType {
		FILE,
		STREAM,
		PLAYLIST;

		/**
		 * @return true for a live stream, which has no end and cannot be downloaded.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * @param name A track type as written in the resources, in any case.
		 * @return The type, FILE when the name is unknown.
		 */
		static TrackType fromName(String name) {
			// Matching ignores case, so "stream" and "Stream" both give STREAM.
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Title, uri and description are empty, so isAsset and isRemote are false for it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public TrackType trackType;

	public AudioItem(String title, String uri, String description, TrackType trackType) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * @return The shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * @return true when the uri names a file in the playlist's asset folder rather than an address.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
	}

	/**
	 * @return true when the uri is a network address.
	 */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * @return true when the track can be downloaded to the cache.
	 */
	public boolean isCacheable() {
		// Only STREAM is excluded, so a PLAYLIST type with an http uri is cacheable.
		return isRemote() && !trackType.isLiveStream();
	}

	/**
	 * @param other Another item, possibly a different instance of the same track.
	 * @return true when both name the same track.
	 */
	public boolean matches(AudioItem other) {
		// Title and description are ignored, and an item with a null uri never matches.
		return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
	}

	/**
	 * @return true when both items are null or name the same track.
	 */
	public static boolean areSame(AudioItem first, AudioItem second) {
		// null matches only null.
		return first == second || first != null && first.matches(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
		// trackType must be non-null here, because it is written by enum name.
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// trackType starts as null and is set from the parcel below, in the order
			// writeToParcel wrote the fields.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
