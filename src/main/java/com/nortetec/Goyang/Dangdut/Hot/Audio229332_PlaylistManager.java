package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Each step writes its outcome to shared preferences and sends a broadcast, so other components
 * can learn the result without binding to the service.
 */
public class Audio229332_PlaylistManager extends IntentService {
	final static private String prefsName = "com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager";
	final static private String prefsStatusKey = "STATUS";
	
	final static public String PACKAGE_PREFIX = "com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager";
	final static public String ACTION_CANCEL = PACKAGE_PREFIX + ".action" + ".CANCEL";
	final static public String ACTION_LOAD = PACKAGE_PREFIX + ".action" + ".LOAD";
	final static public String ACTION_EXPAND = PACKAGE_PREFIX + ".action" + ".EXPAND";
	final static public String ACTION_SAVE = PACKAGE_PREFIX + ".action" + ".SAVE";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never reset, so every later load or expand handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	// Field containing a Playlist object that can be accessed throughout the application
	// Only the latest Playlist loaded or expanded will be stored here
	private static Playlist lastPlaylist;
	
	// Helper functions to access lastPlaylist from other classes
	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	public Audio229332_PlaylistManager() {
		super("Audio229332_PlaylistManager");
	}
	
	/*
	 * Service lifecycle
	 */
	@Override
	public void onCreate() {
		// The service is being created
		super.onCreate();
	}
	
	/**
	 * A save must be allowed to finish even when the service is destroyed, so the loader is left
	 * alone while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		// Cancel loader or expander
		
		// Never cancel the loader when saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( (expander != null) && (expander.isAddingTracks() || expander.isBuilding()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Cancel is handled here rather than in onHandleIntent, because queued intents only run after
	 * the current one finishes. The cancel intent is still passed to super and queued, but
	 * onHandleIntent ignores it since it matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called by the system every time a client explicitly starts the service by calling startService() 
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Don't need to do anything if intent is null
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Intent broadcastIntent;
				updateStatus(PlaylistStatus.LOADING);

				final String xmlFilename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours. A value of 0 or less turns off the
				// staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Can't do anything if filename is blank
				if ( (xmlFilename != null) && (!"".equals(xmlFilename)) ) {
					Playlist pl = loadPlaylist(xmlFilename, maxAgeMillisecs);
					// Notify if loading was cancelled
					if (cancelled || ((loader != null) && loader.isCancelled()) || ( (expander != null) && expander.isCancelled() ) ) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(xmlFilename, null);
					} else {
						if (pl != null) {
							// Broadcast 'loaded' signal with new playlist object, unless playlist is null
							if (pl != null) {
								// Send broadcast intent so that the new playlist is updated on views
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is passed through the static field rather than as
								// an extra, so receivers must call getLastPlaylist.
								setLastPlaylist(pl);
								broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", xmlFilename);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// Generate intent for broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Include the status and the filename in the intent extras
							broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", xmlFilename);
							// Generate broadcast
							this.sendBroadcast(broadcastIntent);
						}
					}
				// No filename set
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist pl = getLastPlaylist();
				
				// Only attempt to expand playlist if last playlist loaded/expanded successfully
				if (pl != null) {
					// Kept in a local because the cancel and error broadcasts below need the id
					// even when no expanded playlist is built.
					String lastPlaylistId = pl.id;
					// The four resource ids default to 0, which is not a valid resource id, so
					// getStringArray will throw if an extra is missing.
					int filesResId = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String xmlFilename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME");
					Intent broadcastIntent;
					// Only save after expanding if xmlFilename is not blank
					boolean savePlaylistAfterExpanding = (!"".equals(xmlFilename)) && intent.getBooleanExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPl = null;
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the playlist metadata so that the expanded playlist keeps
								// the creator, info, annotation and image of the one it extends.
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.annotation = pl.annotation;
								expander.image = pl.image;
								
								expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Playlist builder has been cancelled - notify
					if ( (expander != null) && (expander.isCancelled()) ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylistId);
					} else  if (expandedPl != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// Broadcast 'expanded' signal with new playlist object, unless playlist is null
						if (expandedPl != null) {
							// Send broadcast intent so that the new playlist object can be used by views
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(expandedPl);
							broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							this.sendBroadcast(broadcastIntent);
						}
						
						// Save playlist if it was expanded successfully and "save after expanding" is true
						if (savePlaylistAfterExpanding) savePlaylist(expandedPl, xmlFilename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lastPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Save last playlist
				final String xmlFilename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME");
				// A null last playlist or a blank filename makes savePlaylist report ERROR_SAVING
				// instead of throwing.
				savePlaylist(getLastPlaylist(), xmlFilename);
			}
		}
	}
	
	// Load a playlist from a file
	// Returns null if playlist couldn't be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Time of the load, used to compute the age of the xml file
		long now;
		// Initialize playlist object to return
		// Remains null if playlist could not be loaded/built
		Playlist pl = null;
		// Age of the xml file
		long xmlFileAge;

		// Create a new loader for this transaction
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so a slow load cannot push the file's age past
				// the limit.
				now = System.currentTimeMillis();
				loader.open(this, filename);
				// Build and return the new Playlist object
				// Make sure the loading wasn't cancelled or failed
				if (!loader.isCancelled() && (!loader.hasFailed())) {
					xmlFileAge = now - loader.timestamp;
					// A negative age, meaning a modification time in the future, also counts as
					// stale. For example, with the 24-hour default, a file modified 25 hours ago
					// gives an age of 90000000 ms, which exceeds 86400000, so the status becomes
					// STALE.
					if (maxAgeMillisecs > 0 && (xmlFileAge < 0 || xmlFileAge > maxAgeMillisecs)) {
						// A stale playlist is never built, so onHandleIntent sees null and
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						updateStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			// Don't log FileNotFoundExceptions
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	// Save the playlist to a file
	private void savePlaylist(Playlist pl, String filename) {
		Intent broadcastIntent;
		
		if ( (pl != null) && (filename != null) && (!"".equals(filename)) ) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. This is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved successfully
				// Generate broadcast Intent
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Include the filename in the intent extras
				broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
				// Generate broadcast
				this.sendBroadcast(broadcastIntent);
				// Returns here so that the shared error path below runs only on a failed save or
				// on invalid input.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the status to the in-memory field and to shared preferences. commit() writes
	 * synchronously, so a following readStatus from another component sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Store result in shared prefs
		SharedPreferences sharedPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (sharedPrefs == null) return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null) return;
		editor.putString(prefsStatusKey, newStatus.name());
		editor.commit();
	}
	
	/**
	 * Reads the status another instance of the service stored. It returns UNKNOWN if nothing was
	 * stored yet. valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read status from saved prefs
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		if ( (sharedPrefs != null) && (sharedPrefs.contains(prefsStatusKey)) ) {
			String statusName = sharedPrefs.getString(prefsStatusKey, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	// Returns true if status == EXPANDING
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// Returns true if status == LOADING || status == EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	// Returns true if status == SAVING || status == EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Always includes the current status. The filename and playlist id are added only when they
	 * are non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;

	    // Generate broadcast Intent
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put status
		broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS", status.name());
		// Include the filename if it was provided
		if (filename != null) {
			broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", filename);
		}
		// Include the playlist id if it was provided
		if (playlistId != null) {
			broadcastIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcast the Intent
		this.sendBroadcast(broadcastIntent);
	}
	
}
