/*
 * Runs an Android service that keeps a map from audio URIs to cached files and drives three helper
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Work starts from onStartCommand actions or from bound callers
 * using the public methods. Each helper reports back through broadcasts, and the three inner
 * receivers registered in onCreate turn those into cache updates and this service's own AudioCache
 * broadcasts. The shared state is the current cache object plus the names of the files being
 * saved, being loaded, already loaded and pending. Switching cache files is ordered: the loaded
 * map is saved first, and the pending file is loaded only after that save finishes, is cancelled
 * or fails.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the current cache. Once onDestroy has cleared
 * the cache, callers holding the service get neutral defaults instead of a NullPointerException.
 */
public class AudioCacheService extends Service implements CacheStore {

    //  Values
    private final Handler handler = new Handler();
    /**
     * Each receiver is non-null only while it is registered: onCreate sets it and onDestroy
     * unregisters it and nulls it, so neither method registers or unregisters twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save or load service is started and reset when its result broadcast arrives or
     * the service is destroyed.
     */
    private boolean saving, loading;
    /**
     * Names of the files whose save or load is in flight. The receivers compare incoming FILENAME
     * extras against these and drop any result for another file. An empty string means nothing is
     * in flight.
     */
    private String savingFileName, loadingFileName;
    /**
     * Name of the file the current cache map came from. An empty string means no file has been
     * loaded yet, which setPendingItem treats as nothing to save first.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save completes; set by setPendingItem and consumed by the
     * saver receiver.
     */
    private String pendingFileName = "";

    // Cache
    private CacheStore cache = new AudioCacheMap();

    // Listener
    private CacheStatusListener statusListener;


    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        // A map has no Context of its own: its files go under this app's cache dir
        AudioCacheMap.cacheRoot = getCacheDir().getPath();
        // Ensure a non-null cache of our own, replacing the shared empty one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Runs when the field is null or holds the shared EMPTY instance, so listener setup
            // below never touches a shared map.
            cache = new AudioCacheMap();
        }

        // The wrapper both broadcasts STATUS_CHANGE and notifies the outside listener. It must be
        // attached again whenever the cache object is replaced, as the loader receiver does.
        cache.setStatusListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(final String fromURI, final CacheItem.CacheState state) {
                broadcastStatus(fromURI, state);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromURI, state);
                }
            }
        });

        // Listens for the four FileDownloader outcomes; the matching inner receiver maps each one
        // onto a cache status.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver also resets the save state, so a new service instance
        // starts with no save in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        // Registering the loader receiver likewise resets the load state.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, receivers are registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps cannot reach them. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM do no work beyond starting the
        // service.
        String action = intent.getAction();
        if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.START")) {

            // Nothing to do

        } else if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file name, so
            // saveCache always gets a non-empty name from this path.
            String filename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
            saveCache((filename == null || filename.length() == 0) ? "com.nortetec.Goyang.Dangdut.Hot_cache.dat" : filename);
        } else if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.nortetec.Goyang.Dangdut.Hot_cache.dat" : filename);
        } else if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(
                    intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI"),
                    intent.getBooleanExtra("com.nortetec.Goyang.Dangdut.Hot.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI"));
        }
        // START_NOT_STICKY asks the system not to recreate the service after a kill unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcel. The request is skipped when the name
     * is empty, the cache is null, or a save to the same name is already in flight. For example,
     * two quick calls with "a.dat" start one save, because savingFileName stays "a.dat" until the
     * saver receiver clears it.
     */
    private void saveCache(String fileName) {
        if (
                fileName != null
                        && fileName.length() > 0
                        && cache != null
                        && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra(
                    "com.nortetec.Goyang.Dangdut.Hot.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache
            );
            saverIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file. It skips a name that is already loading, and the
     * loaded map replaces the cache only when LOADED arrives.
     */
    final void loadCache(String fileName) {
        if (
                fileName != null
                        && fileName.length() > 0
                        && cache != null
                        && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loaderIntent);

            // Reset pending item name if it matches
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to another cache file. With nothing loaded, it loads directly. With a different
     * file loaded, it saves that file first and remembers the new one. Trace: loaded "a.dat", call
     * with "b.dat", pending becomes "b.dat" and the save of "a.dat" starts; on SAVED for "a.dat",
     * loadCache("b.dat") runs; on LOADED, loadedFileName becomes "b.dat". Asking for the file
     * already loaded only clears any pending name.
     */
    public final void setPendingItem(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is already present or the downloader was started. Success of the
     * download itself arrives later through FileDownloaderReceiver. It returns false for a null
     * cache, an empty URI or storage that is not writable.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
        if (
                cache == null
                        || fromURI == null
                        || fromURI.length() <= 0
        ) {
            return false;
        }
        // Check whether file is already in cache
        if (!overwrite && cache.isCached(fromURI)) {
            String destPath = cache.getPath(fromURI);
            // If in cache, check whether the actual file exists
            if (new File(destPath).exists()) {
                // A file found on disk is marked READY and reported with ALREADY_IN_CACHE, which
                // carries the same AUTOPLAY flag a finished download would.
                cache.setStatus(fromURI, CacheItem.CacheState.READY);

                // Send cached broadcast
                Intent intent = new Intent();
                intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH", destPath);
                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (!CachePrefs.isStorageWritable()) {
            return false;
        }

        // QUEUED is set before the downloader starts, and cancelDownload does not act on that
        // state.
        cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
        String path;
        (new File(cache.getCacheFolder()))
                .mkdirs();
        path = cache.createPath(fromURI);
        cache.setPath(fromURI, path);

        // Start FileDownloader service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
        // TO_PATH is read back from the cache after setPath, so the downloader and the cache entry
        // agree on the destination.
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH", cache.getPath(fromURI));
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", autoplay);
        // OVERWRITE is always false for the downloader, whatever this method was given; overwrite
        // here only decides whether the cached copy is skipped.
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.OVERWRITE", false);
        ArrayList<String> implicitlyRejectedMIMETypes = new ArrayList<String>();
        // An HTML reply, such as an error page, is listed as unacceptable, so it is not stored as
        // audio.
        implicitlyRejectedMIMETypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.nortetec.Goyang.Dangdut.Hot.extra.UNACCEPTABLE_MIME_TYPES",
                implicitlyRejectedMIMETypes
        );
        startService(intent);

        return true;
    }

    /**
     * Sends FileDownloader a CANCEL action only for an entry whose status is DOWNLOADING; queued,
     * finished or unknown entries are left alone. The CANCELLED broadcast that follows sets the
     * final status.
     */
    public final void cancelDownload(String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(fromURI);

        // Only downloads in progress are cancelled
        if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
            // Start FileDownloader service to cancel download
            Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.action.CANCEL", null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
            startService(intent);
        }
    }

    /**
     * Returns true once deletion has started or the entry has been reset, and false for bad input,
     * unwritable storage or a URI that is not cached. The actual file delete runs in
     * FileDeleteTask, and its outcome is reported through DELETED or ERROR broadcasts. An empty
     * stored path also returns true, with no change made.
     */
    public final boolean deleteCache(final String fromURI) {
        if (
                cache == null
                        || fromURI == null
                        || fromURI.length() <= 0) {
            return false;
        }
        if (!CachePrefs.isStorageWritable()) {
            return false;
        }

        if (!cache.isCached(fromURI)) {
            return false;
        }

        final String path = cache.getPath(fromURI);
        if (path != null
                && path.length() > 0
        ) {
            if (new File(path).exists()) {
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean isDeleted) {
                        if (isDeleted) {
                            // After a successful delete, the entry stays in the cache as READY but
                            // no longer downloaded, so a later download call fetches the file
                            // again.
                            cache.setDownloaded(fromURI, false);
                            cache.setStatus(fromURI, CacheItem.CacheState.READY);

                            // Send deleted broadcast
                            AudioCacheService
                                    .this
                                    .broadcastDeleted(fromURI, path);
                        } else {
                            // Send error broadcast
                            AudioCacheService
                                    .this
                                    .broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                // A file already missing from disk gets the same reset without any broadcast.
                cache.setDownloaded(fromURI, false);
                cache.setStatus(fromURI, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers get a binder that hands back this service, through which they reach the
        // public methods and the CacheStore calls.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, and the saving name is cleared, so the
        // save below is not blocked by an earlier in-flight save of the same name. Its result
        // broadcast is no longer received here.
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Persists the currently loaded map under its own name; with an empty loadedFileName,
        // saveCache does nothing.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        // Cleared last: saveCache needs the cache, and the CacheStore methods return defaults once
        // it is null.
        cache = null;
    }

    final void broadcastStatus(String fromURI, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can rebuild it with
        // CacheState.valueOf.
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATUS", status.name());
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILE", fromURI);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when a helper service gives no
     * details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Error with a message and the URI it concerns, used after a failed delete.
     */
    final void broadcastError(String fromURI, String errorMessage) {
        // Send error broadcast
        Intent intent = new Intent();
        intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILE", fromURI);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Translates FileDownloader broadcasts into cache status changes and AudioCache broadcasts.
     * Each branch drops intents with an empty URI or one the current cache has no item for, such
     * as replies after a different cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (!cache.hasItem(fromURI)) {
                    return;
                }

                String destPath = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH");

                // Set status to DOWNLOADING
                cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);

                // Send cache downloading broadcast
                broadcastDownloading(fromURI, destPath);
            }
            // Checked independently of the DOWNLOADING branch above; an action matches at most one
            // branch.
            if ("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (!cache.hasItem(fromURI)) {
                    return;
                }

                String destPath = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH");
                // The downloaded flag is set before the status, so a listener reacting to
                // DOWNLOADED already sees the entry as cached.
                cache.setDownloaded(fromURI, true);
                cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                // Send cache complete broadcast
                boolean autoplay
                        = intent.getBooleanExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
                broadcastDownloaded(fromURI, destPath, autoplay);
            } else if ("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (!cache.hasItem(fromURI)) {
                    return;
                }

                // Swap status to CANCELLED
                cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
            } else if ("com.nortetec.Goyang.Dangdut.Hot.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (!cache.hasItem(fromURI)) {
                    return;
                }

                cache.setStatus(fromURI, CacheItem.CacheState.ERROR);

                // Send error broadcast
                String errorMessage = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
                // The downloader's message is passed on when present; otherwise the generic error
                // broadcast is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILE", fromURI);
                    sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }

        /**
         * Passes the AUTOPLAY flag from the download request through to listeners of DOWNLOADED.
         */
        void broadcastDownloaded(String fromURI, String destPath, boolean autoplay) {
            Intent intent = new Intent();
            intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH", destPath);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);
        }

        void broadcastDownloading(String fromURI, String destPath) {
            Intent intent = new Intent();
            intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", fromURI);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TO_PATH", destPath);
            sendBroadcast(intent);
        }

    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName only. All three outcomes
     * clear the save state and then load any pending file, so a cache switch goes ahead even when
     * the save was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null
                        || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastSaved(fileName);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null
                        && pendingFileName.length() > 0
                ) {
                    // The pending name is cleared after loadCache as well, because loadCache
                    // clears it only when it starts a load.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null
                        || (!fileName.equals(savingFileName))) {
                    return;
                }
                broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null
                        && pendingFileName.length() > 0
                ) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null
                        || (!fileName.equals(savingFileName))) {
                    return;
                }
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingFileName != null
                        && pendingFileName.length() > 0
                ) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }

        // Broadcasters
        void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }

    }

    /**
     * Handles AudioCacheLoader results for the file in loadingFileName only. Only LOADED changes
     * the cache; on CANCELLED or ERROR the previous map and loadedFileName stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                loadedFileName = fileName;
                // The map from the intent replaces the cache object, so the status listener
                // attached to the old map no longer fires and must be attached again below.
                cache = (AudioCacheMap) intent.getParcelableExtra(
                        "com.nortetec.Goyang.Dangdut.Hot.extra.AUDIO_CACHE"
                );
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
                cache.setStatusListener(new CacheStatusListener() {
                    @Override
                    public void onStatusChanged(final String fromURI, final CacheItem.CacheState state) {
                        broadcastStatus(fromURI, state);
                        if (statusListener != null) {
                            statusListener.onStatusChanged(fromURI, state);
                        }
                    }
                });
                // Send broadcast out
                broadcastLoaded(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.nortetec.Goyang.Dangdut.Hot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }

        // Broadcasters
        void broadcastLoaded(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.nortetec.Goyang.Dangdut.Hot.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }
    }


    /*
    
    CacheStore Implementations
    
     */

    @Override
    public final String getCacheFolder() {
        // Each CacheStore method forwards to the current cache. While the cache is null, getters
        // return an empty string, an empty item, false or NONE, and setters do nothing.
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromURI) {
        return cache != null ? cache.hasItem(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return cache != null ? cache.isCached(fromURI) : false;
    }

    @Override
    public final void setDownloaded(String fromURI, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromURI, isDownloaded);
        }
    }

    @Override
    public final void setProgress(String fromURI, int progress) {
        if (cache != null) {
            cache.setProgress(fromURI, progress);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromURI, state);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromURI, int pc, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(fromURI, pc, state);
        }
    }

    @Override
    public final void setPath(String fromURI, String path) {
        if (cache != null) {
            cache.setPath(fromURI, path);
        }
    }

    @Override
    public final String getPath(String fromURI) {
        return cache != null ? cache.getPath(fromURI) : "";
    }

    @Override
    public final String getTempPath(String fromURI) {
        return cache != null ? cache.getTempPath(fromURI) : "";
    }

    @Override
    public final String createPath(String fromURI) {
        return cache != null ? cache.createPath(fromURI) : "";
    }

    @Override
    public final void setStatusListener(CacheStatusListener listener) {
        // Stores only the outside listener; the cache keeps its own wrapper, which forwards to
        // whatever listener is stored here when a status changes.
        statusListener = listener;
    }

}
