package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in the file FILENAME of the app's files dir and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR when the file cannot be read, with the FILENAME. A file not written yet
 * holds an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.nortetec.Goyang.Dangdut.Hot.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name is echoed in the reply so the receiver can match it to its request.
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// For this app only: AudioCacheService takes no broadcasts from outside.
		Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED")
				.setPackage(getPackageName())
				.putExtra(PREFIX + "extra.FILENAME", fileName);
		// try-with-resources closes the stream whether the read succeeds or fails.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			reply.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			reply.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException e) {
			// An ERROR reply carries no AUDIO_CACHE, so receivers must check the action first.
			reply.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
