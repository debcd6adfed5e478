/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome by
 * broadcast and keeps a progress status in shared preferences. Every intent passes through
 * onStartCommand, where a cancel request at once flags and cancels the active loader and builder,
 * and is then queued for onHandleIntent, which handles one action at a time on the worker thread.
 * Load reads a stored playlist through a loader and rejects it when it is older than a maximum
 * age. Expand rebuilds the current playlist with tracks taken from resource string arrays and can
 * chain into a save. Save writes the current playlist. Other components read the loaded or
 * expanded playlist through the static accessors and query the stored status through the static
 * helpers, without binding to the service.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276166_PlaylistManager extends IntentService {

    /**
     * Action strings are compared against Intent.getAction() in onStartCommand and onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.CANCEL";
    /**
     * Carries the status enum's name() in error and not-loaded broadcasts, so receivers can turn
     * it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers' filters must accept that
     * category.
     */
    public static final String BROADCAST_ERROR = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that broadcastError and the not-loaded broadcast read.
     * setStatus also keeps a stored copy for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so it always refers to the most recent storage operation;
     * cancel and onDestroy act on that one.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private static final String PREFERENCES_FILENAME = "com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager";
    private static final String STATUS_VARIABLE = "STATUS";

    /**
     * Static, so it lives beyond one service instance for as long as the process does. A
     * successful load or expand replaces it, and save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio276166_PlaylistManager() {
        super("Audio276166_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the builder is cancelled whatever the status is, as long as it is
        // still adding tracks or building.
        if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread straight away,
            // while a queued intent would wait behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass, so it is also queued and later
        // reaches onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A missing or empty filename is reported as ERROR_LOADING without any file
                // access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and takes precedence over its
                    // result, even when a playlist was read.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot so that a concurrent setCurrentPlaylist cannot change the
                // source partway through the expand.
                Playlist protoPlaylist = currentPlaylist;
                if (protoPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = protoPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename that is not empty. A null filename passes
                    // this test, and savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expanding starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, protoPlaylist.id);
                        return;
                    }else if (protoPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while it adds tracks or builds.
                            playlistBuilder = new Playlist.PlaylistBuilder(protoPlaylist.id, protoPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // The expanded playlist carries over the source playlist's id,
                                // name, creator, info, annotation and image. Only the tracks come
                                // from the resource arrays.
                                builder.creator = protoPlaylist.creator;
                                builder.info = protoPlaylist.info;
                                builder.annotation = protoPlaylist.annotation;
                                builder.image = protoPlaylist.image;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled builder takes precedence over a null or
                    // non-null result.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // The id comes from the source playlist through the builder
                            // constructor, so receivers can match it against the playlist they
                            // asked to expand.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so the status moves from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the write starts, so onDestroy leaves the loader running
                // until the save completes.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed and
     * the age is within the limit. Otherwise it returns null and records the reason as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is taken before opening, so the time spent opening is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    playlist = null;
                } else {
                    // For example, now = 1,000,000 and a stored timestamp of 900,000 give an age
                    // of 100,000 ms, which is fresh under the one-day default. A timestamp in the
                    // future gives a negative age and counts as stale.
                    long age = now - playlistStorage.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStorage.read(this);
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist, a null filename or an empty filename before any loader is
        // created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written and is stored in the field, where cancel
            // can reach it; onDestroy leaves it alone while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.write(this, filename);
                    // SAVED is recorded only after write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field first, then the stored copy. commit() writes synchronously, so
     * readStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_VARIABLE, currentStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise returns the enum whose name
     * setStatus last stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_VARIABLE)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_VARIABLE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status from the field, so callers must call setStatus before this. The filename
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

}
