/*
 * Tests the audio cache service end to end under Robolectric, against a local HTTP server on a
 * free port. The server has three paths: an audio file, an HTML page, and a slow file that cancels
 * its own download partway through the reply. Each test sends the service intents through send,
 * which lets Host run the started services and idle the main looper. It then checks the cached
 * file, the item's state and fields, and the broadcasts that events reads and clears. The last
 * test writes the cache map to a Parcel and reads it back.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix of every AudioCache action and extra name; send and events build the full
	 * names by appending to it.
	 */
	private static final String PREFIX = "com.nortetec.Goyang.Dangdut.Hot.";
	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	/**
	 * Accept header of each request to /track.mp3, one entry per request, so its size counts
	 * downloads; the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	private Application app;
	private HttpServer server;
	/**
	 * Filled in by setUp once the server's port is known.
	 */
	private String track, page, slow;

	@Before
	public void setUp() throws IOException {
		app = Host.app();
		// Starts each test with writable storage; the storage test switches it to read-only
		// partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileDeleteTask's background work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which is read back when building the URLs.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// reply leaves the body open, so closing it here ends the exchange.
			reply(exchange, "audio/mpeg", AUDIO).close();
		});
		// Mixed case with a charset; htmlReplyIsRefused expects the error text to quote this type
		// exactly as sent.
		server.createContext("/page", exchange -> reply(exchange, "Text/HTML; charset=UTF-8", "<html></html>".getBytes()).close());
		// Part of the file, then the CANCEL that cancelDownload sends, handed to the downloader
		// while it runs (the host hands on started services only between runs), then the rest.
		server.createContext("/slow.mp3", exchange -> {
			OutputStream body = reply(exchange, "audio/mpeg", AUDIO);
			body.flush();
			// Calls the FileDownloader instance that Host holds directly on the server thread,
			// with the slow URL as the download to cancel.
			Host.service(FileDownloader.class).onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
					.putExtra(PREFIX + "extra.FROM_URI", slow), 0, 0);
			// The rest is written only after the cancel, so a finished download would mean the
			// cancel was ignored.
			body.write(AUDIO);
			body.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		track = base + "/track.mp3";
		page = base + "/page";
		slow = base + "/slow.mp3";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static OutputStream reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes the reply chunked, so the caller can keep writing to the returned
		// stream; the caller must close it.
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		return out;
	}

	/** Sends an AudioCacheService action with one extra, as a caller does, and lets the app settle. */
	private AudioCacheService send(String action, String extra, String value) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
				.putExtra(PREFIX + "extra." + extra, value));
		Host.settle();
		return Host.service(AudioCacheService.class);
	}

	/** The cache service's broadcasts since the last call: the action's last part, and the status or file. */
	private List<String> events() {
		// Only cache broadcasts count, and the detail is the first present of status, filename and
		// error message; for example, an action ending in ".STATUS_CHANGE" with status QUEUED
		// becomes "STATUS_CHANGE QUEUED".
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			if (action.startsWith(PREFIX + "AudioCache.broadcast.")) {
				String status = intent.getStringExtra(PREFIX + "extra.STATUS");
				String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
				String detail = status != null ? status : name != null ? name : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				events.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? " " + detail : ""));
			}
		}
		// Clearing makes the next call see only the broadcasts sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return events;
	}

	@Test
	public void downloadPutsTheFileInTheCacheOnce() throws IOException {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		CacheItem item = service.getItem(track);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(new File(app.getCacheDir(), "audio").getPath(), new File(item.path).getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());

		// A second request for a cached URL makes no request and reports READY then
		// ALREADY_IN_CACHE.
		send("DOWNLOAD", "FROM_URI", track);
		assertEquals(1, accepts.size());
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
	}

	@Test
	public void htmlReplyIsRefused() {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", page);
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
		assertFalse(service.isCached(page));
		// Nothing from the refused reply stays in the cache folder.
		assertEquals(0, new File(service.getCacheFolder()).list().length);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast names the failed URL in its FILE extra.
		assertEquals(page, sent.get(sent.size() - 1).getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(events().contains("ERROR Unacceptable type Text/HTML; charset=UTF-8 for " + page));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		File file = new File(service.getPath(track));
		// Discards the download's broadcasts so only the delete's are checked.
		events();
		send("DELETE", "FROM_URI", track);
		assertFalse(file.exists());
		assertFalse(service.isCached(track));
		assertEquals(CacheItem.CacheState.READY, service.getStatus(track));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events());
	}

	@Test
	public void saveThenLoadRoundTripsTheMapThroughAFile() {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		String path = service.getPath(track);
		send("SAVE_CACHE", "FILENAME", "a.dat");
		assertTrue(new File(app.getFilesDir(), "a.dat").exists());
		// Changes the item in memory so that the load has to restore the saved values.
		service.setDownloaded(track, false);
		service.setStatus(track, CacheItem.CacheState.PLAYING);
		events();

		send("LOAD_CACHE", "FILENAME", "a.dat");
		CacheItem item = service.getItem(track);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(path, item.path);
		assertEquals(Arrays.asList("LOADED a.dat"), events());
	}

	@Test
	public void setPendingItemSavesTheLoadedFileBeforeLoadingAnother() {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		send("SAVE_CACHE", "FILENAME", "a.dat");
		send("LOAD_CACHE", "FILENAME", "a.dat");
		service.setStatus(track, CacheItem.CacheState.PAUSED);
		events();

		// Leaving a.dat for b.dat first saves a.dat, so the PAUSED state set above reaches the
		// file; going back to a.dat then brings PAUSED back.
		service.setPendingItem("b.dat");
		Host.settle();
		assertEquals(Arrays.asList("SAVED a.dat", "LOADED b.dat"), events());
		assertFalse(service.hasItem(track));

		service.setPendingItem("a.dat");
		Host.settle();
		assertEquals(CacheItem.CacheState.PAUSED, service.getStatus(track));
	}

	@Test
	public void withoutWritableStorageNothingIsDownloadedOrDeleted() {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		// Read-only storage after a successful download: the delete must keep the file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		send("DELETE", "FROM_URI", track);
		assertTrue(new File(service.getPath(track)).exists());
		assertTrue(service.isCached(track));

		// The query makes a distinct URL; no item is created and accepts stays at one request.
		send("DOWNLOAD", "FROM_URI", track + "?again");
		assertFalse(service.hasItem(track + "?again"));
		assertEquals(1, accepts.size());
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		// The slow handler cancels this download mid-reply, so the item ends CANCELLED and the
		// partial file is removed.
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", slow);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
		assertEquals(0, new File(service.getCacheFolder()).list().length);
	}

	@Test
	public void failedDeleteOrLoadKeepsTheMap() throws IOException {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
		File file = new File(service.getPath(track));
		// A folder with a file in it cannot be deleted.
		file.delete();
		// A non-empty folder under the cached file's name makes the delete fail.
		new File(file, "inside").mkdirs();
		events();
		send("DELETE", "FROM_URI", track);
		assertTrue(service.isCached(track));
		assertEquals(Arrays.asList("ERROR Unable to delete the file " + file.getPath()), events());

		// A file of only four bytes, which the test expects the load to fail on with a lone ERROR
		// while the map stays as it was.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "cut.dat"))) {
			out.write(new byte[] {0, 0, 0, 5});
		}
		send("LOAD_CACHE", "FILENAME", "cut.dat");
		assertEquals(Arrays.asList("ERROR"), events());
		assertTrue(service.isCached(track));
	}

	@Test
	public void mapCrossesAParcelWhole() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath(track, "/cache/audio/1");
		map.setDownloaded(track, true);
		map.setProgressAndStatus(track, 40, CacheItem.CacheState.DOWNLOADING);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading back what was just written.
		parcel.setDataPosition(0);
		CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(track);
		assertEquals(Arrays.asList(true, CacheItem.CacheState.DOWNLOADING, 40, "/cache/audio/1"),
				Arrays.asList(item.downloaded, item.state, item.progress, item.path));
	}
}
