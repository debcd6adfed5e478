/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the track either from
 * the app's assets at folder + "/" + uri or from its URL. It then creates a media store entry
 * flagged for the requested sound type, copies the bytes into it and makes that entry the system
 * default for the type. One broadcast goes out per handled intent and carries the item. Its action
 * is RINGTONE_SET, switched to ERROR when an IOException or RuntimeException interrupts any step.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the device's shared ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that kind. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// An intent without a type sets the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The reply is built before the work so both outcomes send the same intent and item,
		// differing only in action.
		Intent message = new Intent(BROADCAST_RINGTONE_SET);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_AUDIO_ITEM, item);
		try {
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
			// Only alarm and notification get their own folders; every other type value goes to
			// the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
					Environment.DIRECTORY_RINGTONES;
			// The stored file keeps the track's own name, for example a uri of "tones/a.ogg" gives
			// "a.ogg".
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For each of the three known types exactly one of the three flags is true, so the
			// system lists the sound in just one picker.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound;
			OutputStream out;
			// From Android Q, shared folders are written through the media store entry's output
			// stream; earlier releases write the file directly and register its path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage is written through the media store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// RELATIVE_PATH places the entry under the chosen shared folder, such as
				// Ringtones.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(sound);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The public folder may not exist yet on a fresh device, so it is created before
				// the file is opened.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The DATA column ties the entry to the file's path, and getContentUriForPath
				// picks the media table that matches that path.
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at end of stream, writing only the
				// count actually read.
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			// The default is set only after the copy finishes, so it never points at a partly
			// written sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Only the action changes, so listeners still receive the item that failed.
			message.setAction(BROADCAST_ERROR);
		}
		sendBroadcast(message);
	}
}
