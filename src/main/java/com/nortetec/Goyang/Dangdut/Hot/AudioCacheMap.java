package com.nortetec.Goyang.Dangdut.Hot;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per remote URI, its files in a folder under the app's cache dir.
 * Each status set is reported to the status listener. The map travels between the cache services
 * as a Parcelable, and AudioCacheSaver / AudioCacheLoader keep it in a file with write / read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** The shared empty map, which AudioCacheService replaces with one of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The app's cache dir. A map is made without a Context, so AudioCacheService sets this when
	 * it is created.
	 */
	static String cacheRoot = "";

	/**
	 * Keyed by remote URI, with at most one item per URI.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheStatusListener statusListener;

	public AudioCacheMap() {
	}

	/** The URI's item, added when the map has none. */
	private CacheItem item(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public String getCacheFolder() {
		return new File(cacheRoot, "audio").getPath();
	}

	@Override
	public CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// Lookups never add an item: an unknown URI gets CacheItem.empty(), and hasItem stays
		// false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public boolean isCached(String fromURI) {
		return getItem(fromURI).downloaded;
	}

	@Override
	public void setDownloaded(String fromURI, boolean isDownloaded) {
		// The setters create the item on first use; the getters never do.
		item(fromURI).downloaded = isDownloaded;
	}

	@Override
	public void setProgress(String fromURI, int progress) {
		item(fromURI).progress = progress;
	}

	@Override
	public CacheItem.CacheState getStatus(String fromURI) {
		return getItem(fromURI).state;
	}

	@Override
	public void setStatus(String fromURI, CacheItem.CacheState state) {
		// The listener hears every set, even when the state is unchanged.
		item(fromURI).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(fromURI, state);
		}
	}

	@Override
	public void setProgressAndStatus(String fromURI, int progress, CacheItem.CacheState state) {
		// Progress is stored before the status is reported, so the listener can read the new
		// progress.
		setProgress(fromURI, progress);
		setStatus(fromURI, state);
	}

	@Override
	public void setPath(String fromURI, String path) {
		item(fromURI).path = path;
	}

	@Override
	public String getPath(String fromURI) {
		return getItem(fromURI).path;
	}

	/** FileDownloader writes a file under this name, then renames it to its path. */
	@Override
	public String getTempPath(String fromURI) {
		// A path ending in "/audio/1a2b" gives "/audio/1a2b.part".
		return getPath(fromURI) + ".part";
	}

	/** The file is named after the URI's hash code, so one URI always gets the same path. */
	@Override
	public String createPath(String fromURI) {
		// URIs with equal hash codes share a path. A hash of 255 gives the name "ff", and -1 gives
		// "ffffffff".
		return new File(getCacheFolder(), Integer.toHexString(fromURI.hashCode())).getPath();
	}

	@Override
	public void setStatusListener(CacheStatusListener listener) {
		statusListener = listener;
	}

	/** Writes the items, without the listener. */
	void write(DataOutputStream out) throws IOException {
		// Per entry: key, downloaded, state name, progress, path. read must follow the same order,
		// and writeUTF takes no null key, state or path.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
	}

	/** Reads a map that write wrote. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The count comes first; zero or a negative count gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.downloaded = in.readBoolean();
			// States are stored by enum name, so renaming a CacheState breaks reading older files.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.path = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Mirrors write, except that downloaded goes as an int, 1 or 0; the listener is not
		// carried.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Fields must be read in exactly the order writeToParcel writes them.
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.downloaded = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.path = source.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
