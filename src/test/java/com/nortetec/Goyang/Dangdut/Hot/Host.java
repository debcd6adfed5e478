package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for the app what Android would and Robolectric leaves to its host: runs the services that
 * the app starts or binds, answers MediaPlayer data sources, reads track tags, runs AsyncTasks
 * in place and lets the main looper settle.
 */
final class Host {
	/**
	 * Every media data source reports this duration. Tests count whole tracks in these units.
	 */
	static final int TRACK_MILLIS = 3000;
	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;
	/**
	 * Kept across calls so that describe reports each toast only once, the first time it looks
	 * after the toast was shown.
	 */
	private static int toastsShown;

	private Host() {
	}

	/** Readies the host for the current test's application. */
	static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application. Any change resets the host state left
		// over from the previous test.
		if (current != app) {
			// Must be set before service() is called below, because service() calls app() again
			// and would otherwise reset the host once more.
			app = current;
			services.clear();
			// Every source lasts 3000 ms with no preparation delay, so prepare completes on the
			// next idle.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
			DataSource.setFileDescriptorTransform(Host::readTags);
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// AudioService is the service the screens bind.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					service(AudioService.class).onBind(null));
		}
		return app;
	}

	/**
	 * Names a file that a MediaMetadataRetriever reads by descriptor, as Android would read it:
	 * the Vorbis comments of an Ogg file give its artist, album and year.
	 */
	private static String readTags(FileDescriptor fd, long offset) {
		// The returned name is the data source key that the metadata is filed under.
		String name = "fd:" + offset;
		// Only the first 4096 bytes are searched. A tag that starts beyond them is not read.
		ByteBuffer head = ByteBuffer.allocate(4096);
		try {
			new FileInputStream(fd).getChannel().read(head, offset);
		} catch (IOException e) {
			return name;
		}
		// ISO-8859-1 maps each byte to one char, so indexes into text are byte offsets into head.
		String text = new String(head.array(), StandardCharsets.ISO_8859_1);
		String[][] tags = {{"ARTIST=", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
				{"ALBUM=", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM}, {"DATE=", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
		for (String[] tag : tags) {
			int at = text.indexOf(tag[0]);
			// At least 4 bytes must come before the key for its length field to be inside the
			// buffer.
			if (at >= 4) {
				// A Vorbis comment is preceded by its little-endian byte length, counting the key
				// as well. For "ARTIST=Test Artist" the length is 18, so the value runs from at+7
				// to at+18: "Test Artist".
				int length = head.order(ByteOrder.LITTLE_ENDIAN).getInt(at - 4);
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(name), Integer.parseInt(tag[1]),
						text.substring(at + tag[0].length(), at + length));
			}
		}
		return name;
	}

	/** The launcher activities of the manifest, in its order. */
	static List<String> launchers() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<String> names = new ArrayList<>();
		for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
			names.add(info.activityInfo.name);
		}
		return names;
	}

	/** The running instance of a service, created as Android would on its first start. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName(), new Intent(app(), type)).get();
	}

	private static ServiceController<? extends Service> controller(String name, Intent intent) {
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				// Started intents carry only the class name, so the class is looked up by that
				// name.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	/** Hands each started service its intents and runs the main looper until nothing is left. */
	static void settle() {
		app();
		// Each round hands on at most one started intent. 50 rounds without running dry means the
		// services keep starting each other.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = controller(name, intent);
			Service service = controller.get();
			service.onStartCommand(intent, 0, ++startId);
			// An IntentService does its work on its own worker looper, which has to be idled as
			// well for onHandleIntent to run.
			if (service instanceof IntentService) {
				shadowOf(workerLooper((IntentService) service)).idle();
			}
			// A service that stopped itself is dropped. Its next start creates a new instance, as
			// Android would.
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				services.remove(name);
			}
		}
		throw new IllegalStateException("the app keeps starting services");
	}

	/** The looper of an IntentService's worker thread. */
	static Looper workerLooper(IntentService service) {
		try {
			// The worker looper is only held in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A stream server on localhost (on any free port for 0) whose status page (7.html) is the page
	 * given; it counts its requests.
	 */
	static HttpServer streamServer(int port, String page, int[] requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/7.html", exchange -> {
			requests[0]++;
			// The declared length counts chars, so the page must be one byte per char in the
			// default charset.
			exchange.sendResponseHeaders(200, page.length());
			exchange.getResponseBody().write(page.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Saves a one-track playlist as a screen's playlist manager would, for the screen to load. */
	static void savePlaylist(Context context, String id, String filename, String uri, String title, String description,
			String type) throws IOException {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
		builder.addTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
		// Written with the same loader a screen's manager uses, so the screen reads it as its own
		// save.
		new Playlist.PlaylistLoader(builder.build()).write(context, filename);
	}

	/** Checks that the ringtone, notification and alarm sounds each open as a saved Ogg file. */
	static void assertDefaultSoundsAreOgg(Context context) throws IOException {
		byte[] tone = new byte[4];
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			try (InputStream in = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
				assertEquals(4, in.read(tone));
			}
			// "OggS" opens every Ogg page, so each default sound must be a copy of the asset file,
			// not a stream address.
			assertEquals("OggS", new String(tone));
		}
	}

	/** Taps a row of a screen's list, as a user would. */
	static void tapRow(Activity activity, int row) {
		row(activity, row).performClick();
		settle();
	}

	/** Clicks a view of a screen. */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Picks an item of a screen's options menu. */
	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** Long-presses a row and picks the item of its context menu that has the title. */
	static void contextMenu(Activity activity, int row, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Filling the builder runs the row's own context-menu creation.
		row(activity, row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item whose title matches is picked. No match fails the test.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				activity.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
	static void dialogButton(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// The latest dialog must be a support AlertDialog, or the cast fails.
		settle();
	}

	private static View row(Activity activity, int row) {
		// Only rows that are laid out have a view holder. A row off screen gives null here.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
	}

	/**
	 * The title, the list rows and the other visible texts of an activity's window, and the
	 * dialog, toast and activity it has shown.
	 */
	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
		describe(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog:\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.shownToastCount() != toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		// Peeked and not taken, so getNextStartedActivity still returns this activity afterwards.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null) {
			out.append("Started: ").append(started.getAction()).append(' ').append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		// Hidden views are skipped together with everything inside them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				describe(list.getChildAt(i), row);
				// Rows are numbered by child order, which equals the adapter position only while
				// the list is not scrolled. A row's texts are joined with "|".
				out.append("Row ").append(i).append(list.getChildAt(i).isActivated() ? " (current)" : "").append(": ")
						.append(row.toString().trim().replace('\n', '|')).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			out.append('[').append(view.getContentDescription()).append("]\n");
		}
	}

	/** Draws the activity's window into a PNG file. */
	static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The window must be laid out first. createBitmap refuses a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}
}
