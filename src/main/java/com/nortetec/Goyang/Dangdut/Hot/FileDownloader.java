package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, asking for the ACCEPT_HEADER types and
 * refusing a reply of one of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING when the reply
 * is accepted, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and
 * TO_PATH. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.nortetec.Goyang.Dangdut.Hot.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

	/**
	 * URIs whose download is to stop. A CANCEL marks its URI at once, on the main thread, and
	 * clears the mark when its own turn comes: by then the downloads queued before it are over.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before the worker takes it. A
		// download already running therefore sees the mark.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		// A CANCEL carries no TO_PATH and downloads nothing.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromURI);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// The file is written under its temporary name and renamed once complete.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			// getContentType connects and reads the reply headers, so the Accept header has to be
			// set before it.
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable type " + type + " for " + fromURI);
			}
			sendBroadcast(reply("DOWNLOADING", fromURI, toPath));
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				// The mark is checked after each read of up to 8192 bytes, so a cancel stops the
				// copy within one buffer.
				for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(fromURI); ) {
					out.write(buffer, 0, count);
				}
			}
			// This is checked again because a cancel may come after the last read. The partial
			// file is dropped either way.
			if (cancelled.contains(fromURI)) {
				part.delete();
				sendBroadcast(reply("CANCELLED", fromURI, toPath));
			} else if (part.renameTo(new File(toPath))) {
				sendBroadcast(reply("DOWNLOADED", fromURI, toPath)
						.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
			} else {
				// renameTo reports failure by returning false. It is turned into an IOException so
				// the caller gets ERROR.
				throw new IOException("Unable to write " + toPath);
			}
		} catch (IOException e) {
			// Whatever was written is removed, so no .part file is left behind.
			part.delete();
			sendBroadcast(reply("ERROR", fromURI, toPath).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			// The connection is still null when the URL or openConnection threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A reply for this app only: AudioCacheService takes no broadcasts from outside. */
	private Intent reply(String event, String fromURI, String toPath) {
		return new Intent(PREFIX + "FileDownloader.broadcast." + event)
				.setPackage(getPackageName())
				.putExtra(EXTRA_FROM_URI, fromURI)
				.putExtra(EXTRA_TO_PATH, toPath);
	}
}
