package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as the file FILENAME in the app's files dir, then broadcasts SAVED,
 * or ERROR when the file cannot be written, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.nortetec.Goyang.Dangdut.Hot.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		// The broadcast goes out either way; only its action tells success from failure.
		String event = "SAVED";
		// MODE_PRIVATE replaces any existing file with the new map.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			cache.write(out);
		} catch (IOException e) {
			event = "ERROR";
		}
		// For this app only: AudioCacheService takes no broadcasts from outside.
		sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + event)
				.setPackage(getPackageName())
				.putExtra(PREFIX + "extra.FILENAME", fileName));
	}
}
