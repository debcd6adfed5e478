/*
 * Runs playlist jobs on the IntentService worker thread: it loads a stored playlist that is not
 * too old, builds an expanded playlist from string-array resources using the current playlist as a
 * template, and writes a playlist to storage. onHandleIntent picks the job from the intent action.
 * Each job records its progress through setStatus, which updates the volatile status field and
 * commits the same value to shared preferences, where getStatus and the isX helpers read it.
 * Results reach callers only as broadcasts carrying a filename, a playlist ID or a status name. A
 * cancel request is handled in onStartCommand on the main thread, which flags the loader and
 * builder that the worker thread checks.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages and loads playlist files.
 */

public class Audio229330_PlaylistManager extends IntentService {

    /**
     * IntentService needs a worker thread name, which is passed to the superclass here.
     */
    public Audio229330_PlaylistManager() {
        super("Audio229330_PlaylistManager");
    }

    // Constants
    public static final String ACTION_LOAD = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.LOAD"; // Load a playlist file from storage
    public static final String ACTION_EXPAND = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.EXPAND"; // Copy and expand a playlist from resources
    public static final String ACTION_SAVE = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.SAVE"; // Save the current playlist to file
    public static final String ACTION_CANCEL = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.CANCEL"; // Cancel any save / load / expand operations
    public static final String BROADCAST_PLAYLIST_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Broadcast sent by this service on successful load
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Broadcast sent by this service on successful expansion
    public static final String BROADCAST_PLAYLIST_SAVED = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Broadcast sent by this service on successful save
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Broadcast sent by this service when a playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_ERROR = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.ERROR"; // Broadcast sent by this service after failing to load, expand or save a playlist

    /**
     * Extra keys: requests supply the filename, the resource IDs, the save flag and the maximum
     * age, and broadcasts carry the filename, the status name and the playlist ID.
     */
    public static final String EXTRA_FILENAME = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared preferences file and key under which setStatus stores the status enum name for
     * getStatus to read back.
     */
    private static final String PREFERENCES_NAME = "com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    // Fields
    private static Playlist currentPlaylist = null;

    /**
     * The playlist is held in a static field, so it is shared across the process and outlives each
     * service instance; a successful load or expand replaces it, ACTION_EXPAND uses it as the
     * template and ACTION_SAVE writes it out.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; the loader and builder are the objects that a
     * cancel request marks.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only a cancel request sets this flag, and nothing clears it afterwards; the load and expand
     * jobs check it, but the save job does not.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; in any other state, an active
        // read or write is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whenever it is adding tracks or building, whatever the status.
        if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if called with a request to cancel

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a job that is already running in onHandleIntent instead of waiting behind
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, so it also reaches
        // onHandleIntent, where the ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;
        boolean cancelRequested;
        Resources resources;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // playlist read.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                    // The job counts as cancelled if the service flag is set, the loader is
                    // cancelled, or a builder left over from an earlier expand is cancelled; in
                    // that case CANCELLED_LOADING is reported even when a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the load succeeds and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist without cancellation means the file was missing,
                            // stale or unreadable, or the loader failed. The status set in
                            // loadPlaylistFile tells receivers which: NOT_FOUND, STALE,
                            // ERROR_LOADING, or LOADING left unchanged after a loader failure.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template's id, name, info, image, annotation and source carry over to the
                // new playlist, and the tracks come from four parallel string-array resources.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    String playlistId = playlistTemplate.id;
                    // A missing resource ID extra defaults to 0, which is not a valid resource ID,
                    // so getStringArray throws Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not empty.
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] files, titles, descriptions, trackTypes;

                    // A cancel that arrived before the work started reports CANCELLED_EXPANDING
                    // with the template's id and returns without building anything.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    }
                    else if (playlistTemplate != null) {
                        resources = getResources();
                        if (resources != null) {
                            // A fresh builder replaces any earlier one in the field, so a cancel
                            // request arriving now reaches this builder.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlistTemplate.id, playlistTemplate.name);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);
                                playlistBuilder.info = playlistTemplate.info;
                                playlistBuilder.image = playlistTemplate.image;
                                playlistBuilder.annotation = playlistTemplate.annotation;
                                playlistBuilder.source = playlistTemplate.source;
                                // addTracks and build run on this thread while a cancel from
                                // onStartCommand may interrupt them, so the result is checked
                                // against isCancelled below before it is used.
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Cancellation takes precedence even when build returned a playlist.
                    cancelRequested = playlistBuilder != null && playlistBuilder.isCancelled();

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the EXPANDED broadcast, which
                            // carries only the playlist ID.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {

                            // Save playlist to file

                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist to use as a template, the error broadcast carries
                    // neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The current playlist is saved; savePlaylist reports ERROR_SAVING itself if the
                // playlist is null or the filename is null or empty.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Retrieves a Playlist object from file storage
     * @param filename the playlist filename
     * @param maxAgeMillisecs the maximum age of the playlist
     * @return the playlist, or null if it was not loaded
     */

    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is stored in the field before opening, so a cancel can mark it during the
        // open or the read.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            if (playlistLoader != null) {
                // The time is taken before opening, so the time spent opening does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the open was cancelled or failed, nothing is read and the status stays at
                // LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long age = now - playlistLoader.timestamp;

                        // A maximum of zero or less means no limit; otherwise the age must lie
                        // within 0 to the maximum, so a timestamp in the future gives a negative
                        // age and counts as stale. For example, with a maximum of 86400000 and a
                        // file saved 90000000 ms ago, the age is over the limit, the status
                        // becomes STALE and null is returned without reading.
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = playlistLoader.read(this);
                            // FRESH is set even if read returns null.
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separately from other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves a playlist to file storage
     * @param playlist the Playlist object
     * @param filename the playlist filename
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader stored in the field lets a cancel request mark
            // the write; onDestroy leaves the write running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid arguments or an IOException from the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the playlist status in shared preferences
     * @param newStatus the status
     */

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then commit() writes the preference synchronously, so the
        // stored value is in place before this method returns.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Checks the status recorded in shared preferences
     * @param context the current components context, or the application context
     * @return the playlist status
     */

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a
        // stored name that is not a PlaylistStatus constant.
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, not the live field, so any component can call them. A
     * job that stopped without a final setStatus leaves LOADING or EXPANDING stored, and they keep
     * returning true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts an error which occurred while loading, expanding or saving a playlist
     *
     * @param filename the playlist filename
     * @param playlistID the playlist ID
     */

    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always included. The filename and playlist ID are added only
        // when they are non-null, so receivers must handle either extra being absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
