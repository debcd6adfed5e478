package com.nortetec.Goyang.Dangdut.Hot;

import android.os.Environment;

/**
 * Conditions the audio cache depends on.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	/** Whether the storage is mounted for writing. */
	public static boolean isStorageWritable() {
		// Read-only, unmounted or removed storage all count as not writable, since only
		// MEDIA_MOUNTED passes.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
