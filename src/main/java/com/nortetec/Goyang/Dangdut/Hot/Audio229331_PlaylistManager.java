/*
 * Runs playlist work on IntentService's single worker thread: loading a playlist from a file,
 * expanding the current playlist from string-array resources, and saving it, with each outcome
 * reported by broadcast. onHandleIntent dispatches on the intent's action; loadPlaylist and
 * savePlaylist do file work through PlaylistLoader, and PlaylistBuilder does the expansion. The
 * static currentPlaylist is the shared state: a load or an expand replaces it, and an expand or a
 * save reads it, so both need a prior load or setCurrentPlaylist. Every status change goes through
 * setStatus into a private SharedPreferences file, so getStatus and the is… helpers can read
 * progress from any context. A CANCEL intent acts in onStartCommand on the main thread, flagging
 * the running loader or builder.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlaylistBuilder;
import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio229331_PlaylistManager loads, expands and saves playlists.
 * It's designed to run in a separate thread. It broadcasts intents on 
 * completion.
 */
public class Audio229331_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.CANCEL";

    /**
     * Extra keys carry request options and broadcast payloads alike; EXTRA_FILENAME is read from
     * requests and also put on loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long with a default of one day; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs are read with a default of 0 and passed straight to Resources.getStringArray,
     * which throws Resources.NotFoundException for an ID that does not exist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; a missing (null) filename
     * still passes that test, and savePlaylist then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS";

    /**
     * Broadcast by this IntentService when ACTION_LOAD finished without
     * cancellation but no playlist was loaded, e.g. because the file was not
     * found, could not be read or was older than MAX_AGE.
     * The intent will contain the STATUS and the FILENAME from which the
     * playlist would have been loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast by this IntentService when a playlist has been loaded from a file.
     * <ul>
     * <li>The intent will contain the FILENAME from which the playlist was loaded</li>
     * </ul>
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast by this IntentService when a playlist has been expanded.
     * <ul>
     * <li>The intent will contain the PLAYLIST_ID for which the expanded playlist is available</li>
     * </ul>
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent after a successful write, carrying the FILENAME that was written.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast by this IntentService when its current action fails or is
     * cancelled. The intent will contain the STATUS and, where known, the
     * FILENAME or the PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist hands to the
     * rest of the app.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio229331_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * loader, expander and status are likewise touched from both threads; loader is replaced by
     * each load and each save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    
    public Audio229331_PlaylistManager() {
        super("Audio229331_PlaylistManager");
        // Starting at UNKNOWN keeps status non-null, so status.name() in the broadcasts cannot
        // fail.
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // A read or write in progress is flagged cancelled unless the status is SAVING, so a save
        // under way is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // this IntentService supports clean CANCEL
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent processes intents one at a time; a
            // CANCEL waiting in that queue would run only after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the queue, where CANCEL hits the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // options: filename, max age
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends in ERROR_LOADING and an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result because a cancelled load returns
                    // null and would otherwise be reported as not loaded; a cancelled loader or
                    // builder from any earlier request on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) 
                                       || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            // successfully loaded the playlist from the file
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // see the new playlist; status stays FRESH.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // not cancelled, playlist not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, FRESH when read returned null, or still LOADING when the
                        // loader reported failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // options: resource IDs for the stream files, titles,
                // descriptions and track types
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = 
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An early cancel skips building entirely and reports CANCELLED_EXPANDING with
                    // the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources perContextResources = getResources();
                        if (perContextResources != null) {
                            // The builder gets id and name from its constructor; creator, info,
                            // annotation and image are copied next so the expanded playlist keeps
                            // the source playlist's header fields.
                            expander = new PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] expandedFiles = perContextResources.getStringArray(filesResId);
                                final String[] expandedTitles = perContextResources.getStringArray(titlesResId);
                                final String[] expandedDescriptions = perContextResources.getStringArray(descriptionsResId);
                                final String[] expandedTypes = perContextResources.getStringArray(trackTypesResId);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                // A null result from build() falls through to ERROR_EXPANDING.
                                expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result: if the builder was cancelled, a built
                    // playlist is discarded and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // start saving the new playlist now
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // options: filename
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // noop since onStartCommand() sets the cancel
            }
        }
    }

    /**
     * Returns the loaded playlist or null and records why through setStatus.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loaded = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            long now;
            try {
                // The clock is read before open, so age is measured from the start of the request.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms old, age
                    // exceeds maxAge and the status is STALE; a timestamp 1,000 ms in the future
                    // gives age −1,000, also STALE; with maxAge 0 any age is read.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // too old, or timestamp lies in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set even if read returns null, and the caller then sends
                        // PLAYLIST_NOT_LOADED with that status.
                        loaded = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Every path that does not reach the return after the saved broadcast ends with ERROR_SAVING
     * and an error broadcast: a null playlist, a null or empty filename, or an IOException from
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so onDestroy sees this writer; with status SAVING it is not
            // flagged cancelled.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // successfully saved file
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // for access by Service clients
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = 
            getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The persisted value survives the service stopping, so this reports the last status reached,
     * not whether work is running; UNKNOWN only if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
            context.getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING); 
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
