/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, reporting each outcome as a broadcast. Requests
 * arrive as intents and are processed one at a time on the IntentService worker thread. CANCEL is
 * the exception: onStartCommand handles it at once on the main thread by setting a flag and
 * cancelling the active loader or builder. The latest playlist is kept in a static field and set
 * just before a success broadcast. Each status change is written to private shared preferences, so
 * other components can poll it through the static status helpers.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlaylistBuilder;
import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229328_PlaylistManager extends IntentService {

	/**
	 * Starts idle, with no loader or builder, status UNKNOWN and no cancellation; onHandleIntent
	 * creates the loader and builder for each job.
	 */
	public Audio229328_PlaylistManager() {
		super("Audio229328_PlaylistManager");
		this.expander = null;
		this.loader = null;
		this.status = PlaylistStatus.UNKNOWN;
		this.cancelled = false;
	}
 
	@Override
	public void onCreate() {
		super.onCreate();
	}
 
	@Override
	public void onDestroy() {
		// An in-flight read or write is cancelled unless a save is running, so a write is left to
		// finish; the builder is cancelled only while it is still adding tracks or building.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, while onHandleIntent would reach it only after the current job ends;
			// the flag stays set for the rest of this service instance.
			if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, one day; zero or a negative value turns off the age
				// check in loadPlaylist.
				long max_age = intent.getLongExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename != null && !"".equals(filename)) {
					Playlist p = this.loadPlaylist(filename, max_age);

					// Cancellation is checked after the blocking load returns, since CANCEL may
					// have arrived meanwhile; any one of the three signals turns the result into a
					// CANCELLED_LOADING error.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent message = new Intent();
								message.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_LOADED");
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it with
								// getPlaylist.
								Audio229328_PlaylistManager.setPlaylist(p);
								message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(message);
							}
						} else {
							Intent message = new Intent();
							message.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing was loaded, such as STALE or
							// NOT_FOUND from loadPlaylist, or still LOADING when the loader
							// reported failure.
							message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS", this.status.name());
							message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(message);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist published by an earlier LOAD or EXPAND; without one
				// it fails with ERROR_EXPANDING and no ids.
				Playlist source_playlist = Audio229328_PlaylistManager.getPlaylist();

				if (source_playlist != null) {
					String playlist_id = source_playlist.id;
					int files_res_id = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so a save is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist p = null;

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source_playlist.id);
						return;
					} else if (source_playlist != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							// The builder keeps the source id and name and copies creator, info,
							// annotation and image, while the four resource arrays supply the
							// added tracks.
							this.expander = new PlaylistBuilder(source_playlist.id, source_playlist.name);

							if (this.expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								this.expander.creator = source_playlist.creator;
								this.expander.info = source_playlist.info;
								this.expander.annotation = source_playlist.annotation;
								this.expander.image = source_playlist.image;
								p = this.expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// Builder cancellation is checked first, so a build cut short by CANCEL or
					// onDestroy is reported as cancelled and its result is dropped.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist_id);
					} else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						if (p != null) {
							Intent message = new Intent();
							message.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							Audio229328_PlaylistManager.setPlaylist(p);
							message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.sendBroadcast(message);
						}

						// Saving runs only after the EXPANDED broadcast, so receivers learn of the
						// expansion before the save outcome.
						if (save_after_expanding) {
							this.savePlaylist(p, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist p = Audio229328_PlaylistManager.getPlaylist();
				// A null playlist or a missing filename is turned into ERROR_SAVING by
				// savePlaylist.
				this.savePlaylist(p, intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME"));
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
 
	/**
	 * Opens the file, compares its stored timestamp with the time taken just before opening, and
	 * reads it only when fresh. Returns null for a stale, missing, failed, cancelled or unreadable
	 * file and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist p = null;
		this.loader = new PlaylistLoader();

		if (this.loader != null) {
			try {
				long time = System.currentTimeMillis();
				this.loader.open(this, filename);

				if (!this.loader.isCancelled() && !loader.hasFailed()) {
					// For example, with max_age 86,400,000 and a file stamped 90,000,000 ms
					// earlier, file_age exceeds max_age and status becomes STALE; a negative age,
					// meaning a timestamp in the future, also counts as stale.
					long file_age = time - this.loader.timestamp;

					// A non-positive max age accepts a file of any age
					if (max_age > 0 && (file_age < 0 || file_age > max_age)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						p = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file gets its own
				// NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
 
	/**
	 * Writes p to filename through a new PlaylistLoader. error stays true unless write returns
	 * normally, so a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = true;

		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here means that onDestroy finds a writing loader, but skips it
			// while status is SAVING.
			this.loader = new PlaylistLoader(p);

			if (this.loader != null) {
				try {
					this.loader.write(this, filename);
					error = false;
					this.setStatus(PlaylistStatus.SAVED);
					Intent message = new Intent();
					message.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_SAVED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}

		return;
	}
 
	/**
	 * commit writes synchronously, so the stored status is updated before any broadcast that
	 * follows; getStatus reads the same file and key.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return Audio229328_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio229328_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio229328_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every failure goes out as one ERROR action. STATUS names the cause, and the filename or
	 * playlist id is added only when it is known.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent message = new Intent();
		message.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlist_id != null) {
			message.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		this.sendBroadcast(message);
	}
 
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	// Most recently loaded or expanded playlist, shared with the callers of this service
	private static Playlist playlist; 
	static void setPlaylist(Playlist p) {
		Audio229328_PlaylistManager.playlist = p;
	}
	static Playlist getPlaylist() {
		return Audio229328_PlaylistManager.playlist;
	}
   
}
