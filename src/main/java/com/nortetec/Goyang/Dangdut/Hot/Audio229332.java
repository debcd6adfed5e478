package com.nortetec.Goyang.Dangdut.Hot;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button through onClick. It is also handed to
 * PlaylistAdapter in updateAdapter as its item-click and context-menu listener, so row taps reach
 * onItemSelected and long presses reach populateContextMenu with the row's playlist index.
 */
public class Audio229332  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener

{
    /**
     * Station id used by both share actions for the fallback 'listening to' text when no track
     * text is available; -1 means not yet chosen, and onCreate replaces it with
     * AppInfo.getDefaultStationId before anything reads it.
     */
    int   appInfoId = -1;
    protected boolean isToolbarEnabled()											{ return true; }

    protected boolean isDetailActivity() { return false; }

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

    protected boolean getHandleCustomWindowColor() { return false; }

    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from the activity_000_classes string-array resource on
        // every call, without caching.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // context menu groups
    private static final int GROUPID_SET_RINGTONE = 1;
    /**
     * The group ids serve as menu group ids. The three sound-setting ids (1, 2 and 3) are also
     * passed as runtime permission request codes and matched again in onRequestPermissionsResult,
     * so changing one of these values changes a request code too.
     */
    private static final int GROUPID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_SET_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    /**
     * The caching, play, resume, pause, stop, restart and delete groups are handled in
     * onContextItemSelected, but populateContextMenu adds entries only for track info, ringtone,
     * notification sound, alarm sound and share.
     */
    private static final int GROUPID_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUPID_CACHE_DOWNLOAD = 12;
    private static final int GROUPID_CACHE_CANCEL = 13;
    private static final int GROUPID_PLAY = 14;
    private static final int GROUPID_RESUME = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESTART = 18;
    private static final int GROUPID_CACHE_DELETE = 19;

    /**
     * The sound type (one of the three sound-setting group ids) and the playlist index waiting on
     * a permission; -1 in either means nothing is pending. Both are set before any permission
     * prompt and read back in onRequestPermissionsResult or onActivityResult; the dialog cancel
     * paths, a refused settings change and every permission result reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Starts as STREAM and is replaced on every onStart by the default play mode stored in
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean trackInfoEnabled = true;
    /**
     * One Toast, created lazily by showToast and then reused, so consecutive shuffle and repeat
     * messages only change that toast's text.
     */
    private Toast toast = null;

    /**
     * Last primary colour delivered by the toolbar swatch; onToolbarSwatchReady also paints the
     * music controls background with it.
     */
    private int toolbarColor;
    /**
     * Accent used for the play and pause icons, the title and the time labels until
     * applyToolbarColors, which runs at the end of onCreate, replaces it from the theme or the
     * swatch.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off; updateShuffleIndicator
     * and updateRepeatIndicator switch between this value and accentColor.
     */
    private int toolbarIconColor = -536870913;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * Playlist instance when both are the same list, and the playlist manager broadcasts replace
     * it with a freshly loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheStore;

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; most
     * playback paths check it for null because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from the moment bindService is called, and serviceBound becomes true
     * once the connection arrives. onStart binds only when both are false, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by populateContextMenu, onContextItemSelected and onCreateOptionsMenu;
     * each menu entry and each handler checks its own flag, so one switch hides an entry and also
     * ignores its selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The cache service and its bound flag, set through cacheConnection. While cacheService is
     * null, the download, delete and download-and-play actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it to null, which keeps a repeated onStart from registering
     * it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The visibility the blink timer applies to the current-time label on its next tick; it flips
     * after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The list and its linear layout manager, both created in onCreate. playTrack, the receivers
     * and several menu handlers use recyclerView without a null check, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item, kept so the refresh spinner can be attached as its action view; it is
     * null until the menu is created and when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable says the playlist is built by the playlist manager;
     * startProgressWhenReady defers the refresh spinner until the menu exists; needRefreshAction
     * decides whether the refresh item stays in the toolbar. All three survive recreation through
     * the saved-instance bundle.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    protected void setContentView()
    {
        // Inflates audio_main, which must contain R.id.recycler because onCreate uses that view
        // without checking.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * The title reported to analytics is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio229332_activity_title); }

    /**
     * Builds the screen in a fixed order. The control strip is inflated and wired, the list is set
     * up, and saved state is restored, all before the playlist is chosen, so that restored flags
     * such as showingTrackInfo can change how the playlist is loaded. Colours are applied last,
     * once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229332_activity_title);

        // The stub is replaced by the music_controls layout; with setInflatedId(View.NO_ID) the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updateControlButtons swaps their
        // visibility on every state change; both send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are looked up here only to receive the shared click
        // listener; any view missing from the layout is skipped.
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes,
        // which happens on every notifyDataSetChanged triggered by state broadcasts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // the app info is used for sharing an empty track title
        if (appInfoId == -1)
            appInfoId = AppInfo.getDefaultStationId(this);

        // True when the activity is recreated while a track-info fetch was pending or the info
        // dialog was open; in that case the playlist load below is sent a maximum age of 0 instead
        // of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Reads back the track-info state that onSaveInstanceState wrote under the same keys;
            // a key that does not match gives null, false or 0 without any error.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // The pending item is read before the playlist is chosen, because restoringTrackInfo
            // depends on it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Falls back to 0, the top of the info text, when the key is absent, as it is whenever
            // the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is pushed straight back into the title view, so the last
            // now-playing or error text reappears before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags restore the refresh-spinner and playlist-source decisions; on a
            // fresh start they are computed below instead.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; updateAdapter and onServiceConnected start track 0 only while
        // this flag is true.
        awaitingPlaylistLoad = false;
        // When the manager is already loading or expanding, no new request is sent and the
        // activity waits for its broadcast. An ongoing expansion gets the refresh spinner, which
        // is deferred until the menu exists when needed.
        if (Audio229332_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start the expandable flag is still computed here, and the chained
            // assignment gives needRefreshAction the same value so the refresh item is kept.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio229332_track_types, R.array.Audio229332_track_files);

            if (Audio229332_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // playlist must be built by the manager service instead of straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229332_track_types, R.array.Audio229332_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is showing or
                // being restored, 0 is passed instead.
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo) ? 0 : (24 * 60 * 60 * 1000);

                // load the saved playlist, or expand it if it is missing or too old
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built at once from four parallel resource arrays
                // (files, titles, descriptions and types) under a fixed id; expandPlaylist uses
                // the same id string.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio229332/playlist_710808_574534_229332";
                builder   = builder.fromResources(this, R.array.Audio229332_track_files, R.array.Audio229332_track_titles, R.array.Audio229332_track_descriptions, R.array.Audio229332_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so the list opens in the modes
                // last chosen on this screen.
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // With the playlist ready, updateAdapter attaches it to the list and scrolls to
                // the saved row.
                updateAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad loading is handed to AdHelper together with the contentAdLayout container.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // When no display is returned, displayRotation keeps -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to derive the accent from the toolbar theme rather than from
        // a palette swatch.
        applyToolbarColors(-1);
    }

    /**
     * Derives two colours and paints the control strip. accentColor comes from the caller, or for
     * -1 from the toolbar theme's active colour; toolbarIconColor starts as the accent and becomes
     * the theme's inactive colour for that accent. The accent is applied to play, pause, previous,
     * next, the title and both time labels, and the icon colour to the shuffle and repeat
     * indicators, which the indicator methods later recolour per mode.
     */
    private void applyToolbarColors(int swatchTextColor)
    {
        // set the primary accent color: either take the color passed to us, or compute a contrasting color
        // from the toolbar theme
        if (swatchTextColor == -1)
        {
            int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // An attribute of 0 means the theme resolves no toolbar theme, so accentColor keeps
            // its previous value.
            if (attr != 0)
            {
                // compute the contrasting text color from the toolbar color
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else
        {
            accentColor = swatchTextColor;
        }

        // set the secondary color
        toolbarIconColor = accentColor;

        // The theme attribute is resolved again so the inactive colour is also computed when the
        // accent came from a swatch.
        int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }

        // SRC_IN keeps only each icon's shape and fills it with the given colour, so the
        // drawable's own colour does not matter.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Called with palette colours for the toolbar. A primaryColor of -1 leaves the control strip
     * background as it is, and the text colour goes on to applyToolbarColors, where -1 again falls
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // set the primary color
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            // The music_controls view is cast to LinearLayout, so a different view type under that
            // id would throw ClassCastException here.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // set the accent colors
        applyToolbarColors(textColor);
    }

    // This is the event name used for analytics.
    private static String getEventName()
    {
        // Lower-cases the literal type name, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the player type, binds the playback service when no bind is active or in flight,
     * registers each of the three receivers once, and refreshes the playback UI; the receivers
     * stay registered until onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // The in-flight flag is set before bindService, so a second onStart before
            // onServiceConnected runs does not issue another bind.
            serviceBinding = true;
            Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback messages: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR");
            // Each filter also needs the DEFAULT category; registerAppReceiver is the base-class
            // helper used for all three receivers.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(this, audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService, which applyRingtone starts.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerAppReceiver(this, setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, each
            // handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(this, playlistManagerReceiver, filter);
        }

        // If the service has not connected since creation, audioService is null here and this only
        // disables the seek bar; the call in onServiceConnected fills the UI once the connection
        // arrives.
        refreshPlaybackUi();
    }

    /**
     * Runs when the activity returns from being stopped. For a manager-built playlist it refreshes
     * the ad and acts on the status the manager last recorded: EXPANDED starts a new expansion,
     * SAVED reloads the saved file with a one-day maximum age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio229332_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the first fully visible row plus the playlist's playback state and current index
        // before the activity can be killed.
        savePreferences();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Tears down what onStart set up, in this order: saves a manager-built playlist, cancels the
     * cache pass, unbinds the player, unregisters the receivers, forgets the cached title and seek
     * views, and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // While the manager is saving or expanding no SAVE request is sent, so savePlaylist does
        // not overwrite the manager's static last playlist during that work.
        if (playlistExpandable && !Audio229332_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // audioService itself is not cleared here, so it still refers to the last service until
        // onDestroy or the next connection.
        if (serviceBound || serviceBinding)
        {
            // A bind still in flight is undone too. serviceBinding is reset together with
            // serviceBound, so onStart() binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With titleView null, refreshPlaybackUi pushes the now-playing text again after the next
        // start, because it only sets the title while titleView is null; refreshPlaybackUi also
        // looks the seek bar up again.
        titleView = null;
        seekBar = null;

        // The spinner is removed because PLAYLIST_EXPANDED, which normally stops it, cannot arrive
        // once the receiver is unregistered.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every piece of track-info and playlist state that onCreate reads back; the keys here
     * must match the keys read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so after recreation onCreate sees null otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view and saved only while the info
        // dialog is showing; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Background pass that checks every playlist entry against the cache service and corrects its
     * download flag and cache state. The activity field must be assigned before execute, because
     * doInBackground reads all state through it; a true result makes onPostExecute redraw the
     * list.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio229332 activity;

        protected final void onCancelled()
        {
        }

        /**
         * Walks the playlist once and stops early when cancelled; nothing happens if the playlist
         * or the cache service is missing. With a playback service it also rewrites PLAYING,
         * STREAMING and PAUSED states so they follow the service's current item; without one it
         * only corrects download flags.
         */
        protected final Object doInBackground(Object[] v)
        {
            // walk through the playlist and look for the corresponding cache item
            int count;
            String uri;
            CacheItem item;
            boolean updated = false;
            boolean available = false;
            boolean current;
            // The download-flag checks below use the result of NetworkUtil.isWifiAvailable(), and
            // the queued-download check uses NetworkUtil.isMobileAvailable().
            boolean networkAvailable = NetworkUtil.isWifiAvailable();
            boolean networkIsWifi = NetworkUtil.isMobileAvailable();
            AudioItem currentItem;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                if (activity.audioService != null)
                {
                    // current is true only when the service is playing this activity's playlist;
                    // otherwise currentItem is the empty item and no entry is treated as current.
                    current = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // this will either return the current item if the current playlist equals the selected
                    // playlist, or it will return an empty item
                    currentItem = (current) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checking for cancellation on every item lets onStop's cancel(true) end
                        // the walk promptly.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            // Compares each entry with the service's current item, or with the
                            // empty item when another playlist is active.
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                item = activity.cacheService.getItem(uri);
                                // For a downloaded entry, isCachedFileAvailable checks that the
                                // file at the cache service's path exists; a missing file or a
                                // false isWifiAvailable result clears the downloaded flag.
                                if (item.downloaded)
                                {
                                    // correct the downloaded state of the item if we are not connected to the network
                                    if (!networkAvailable || !activity.isCachedFileAvailable(uri))
                                    {
                                        available = false;
                                        activity.cacheService.setDownloaded(uri, available);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // A QUEUED entry starts downloading when isMobileAvailable() is
                                // true, but only for cacheable, non-live items; the two false
                                // arguments match the plain download menu action.
                                if (networkIsWifi && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // if we are on Wi-Fi and this is queued, start downloading it
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // correct the state of a track which is no longer the current one
                                    if (!current || !isCurrent)
                                    {
                                        // An entry still marked PLAYING or STREAMING that is not
                                        // the service's current item is reset to STOPPED, so stale
                                        // indicators disappear once the service has moved on.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // For the current item the state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the state unchanged.
                            if (current && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no player, just ensure that our downloaded flag is correct
                    count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                item = activity.cacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    // correct the downloaded state of the item if we are not connected to the network
                                    if (!networkAvailable || !activity.isCachedFileAvailable(uri))
                                    {
                                        available = false;
                                        activity.cacheService.setDownloaded(uri, available);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as a Boolean because the raw AsyncTask returns Object; true means at least one
            // cache entry changed.
            return new Boolean(updated);
        }

        /**
         * Redraws the list only when the pass was not cancelled, changed something, and the list
         * still exists.
         */
        protected final void onPostExecute(Object result)
        {
            // The cast relies on doInBackground returning a Boolean, which it does on every path.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated.booleanValue() && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only when a service is connected, this activity has a playlist, and the service's
     * playlist is the same list; the receivers and controls use it to ignore playback of other
     * playlists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks for the cached file on disk; a null or empty uri, or no cache service to supply the
     * path, counts as not available.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A tap on a row starts playback at that row; negative indices are ignored.
     */
    @Override
    public final void onItemSelected(int index)
    {
        if (index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as the group id and the
     * row's playlist index as the item id, which is how onContextItemSelected gets both back.
     * Nothing is added for a missing playlist or an invalid index.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item itself could be fetched; a null item
                // just gets the generic menu title.
                menu.add(GROUPID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as reported by hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(GROUPID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(GROUPID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(GROUPID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index; an item id of -1, or
     * an unknown group, is passed on to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                case GROUPID_TRACK_INFO:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();

                            // fetch the track info data for this item
                            pendingItem = audioItem;

                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUPID_SET_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // Each sound type first needs permission to modify system settings.
                        // Without it the user is sent to the system settings screen, and
                        // onActivityResult resumes the same request.
                        if (canWriteSettings())
                            setWithPermission(GROUPID_SET_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(GROUPID_SET_RINGTONE, itemId);
                    }
                    break;
                case GROUPID_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setWithPermission(GROUPID_SET_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(GROUPID_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case GROUPID_SET_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setWithPermission(GROUPID_SET_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(GROUPID_SET_ALARM_SOUND, itemId);
                    }
                    break;
                case GROUPID_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // The share text for the row is wrapped in the listening_to
                                // string; when getShareText returns an empty string, the station
                                // name is used instead.
                                String detail = getShareText(audioItem);
                                if (detail.length() == 0)
                                    detail = getString(R.string.listening_to, AppInfo.getStationName(this, appInfoId));

                                // A plain-text ACTION_SEND is started only when an item was found;
                                // otherwise a toast reports the failure.
                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                // no need for an explicit packageName here, this is just intended for the share GUI
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, detail);
                            }
                            else
                            {
                                // notify the user of the failure
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case GROUPID_PLAY:
                    // Play and resume both start playback of the row through playTrack.
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUPID_RESUME:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUPID_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; startPosition and play-when-ready are reset before
                    // the action is sent to the service.
                    if ((audioService != null) && (playlist != null))
                    {
                        // start the service, forcing it to pause
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUPID_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart rewinds the service to 0 when the row is the playing track, also
                // resetting its cache progress if a cache service is bound; for any other row it
                // only resets the saved cache progress, and only with a bound cache service. The
                // list is redrawn only when something changed.
                case GROUPID_RESTART:
                    if ((audioService != null) && (playlist != null))
                    {
                        // always restart when the item index is passed
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            // recyclerView is used unchecked here, relying on onCreate having
                            // created it.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Live streams and non-cacheable items are not downloaded. With a bound cache
                // service the call is direct; otherwise AudioCacheService is started with a
                // DOWNLOAD intent carrying the uri and AUTOPLAY false.
                case GROUPID_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    // start the background caching service
                                    Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUPID_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; without one this action does
                    // nothing.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Deletion goes straight to the bound service or, without one, through a DELETE
                // intent to AudioCacheService.
                case GROUPID_CACHE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                // start the background caching service
                                Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as the plain download but with autoplay on, in both the direct call's third
                // argument and the intent's AUTOPLAY extra.
                case GROUPID_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    // start the background caching service
                                    Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        // Anything not handled above, including an item id of -1, is offered to the base class.
        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog; the write-settings request code
     * 50 stays apart from the sound group ids 1 to 3 that serve as permission request codes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS_ALLOWANCE = 50;

    /**
     * The inflated track-info layout, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state is kept in fields so onSaveInstanceState can persist it and
     * onPrepareDialog can rebuild the view after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null from choosing Track info until the
     * result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask currentTask;
    /**
     * Declared volatile; needsTrackInfoLoad compares an item's uri with it, and
     * onSaveInstanceState stores it.
     */
    volatile String lastHtml;

    private boolean retainingInstance;

    /**
     * Applies a sound setting once settings permission is granted, first making sure
     * external-storage write permission is granted too. The group and index are recorded as
     * pending; then either the sound is applied at once, a rationale dialog is shown, or the
     * runtime prompt is raised with the group id as request code, so onRequestPermissionsResult
     * knows which type to apply.
     */
    private void setWithPermission(final int groupId, final int index)
    {
        pendingRingtoneType = groupId;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK raises the runtime prompt with pendingRingtoneType as
                                    // request code, since it holds the group id recorded on entry.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio229332.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, abandons the
                                        // request.
                                        pendingRingtoneType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // Prompt the user. The result is notified to onRequestPermissionsResult(int, String[], int[])
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
            }
        }
        else
        {
            // Maps the menu group to a RingtoneManager type; any other group applies nothing but
            // still clears the pending state.
            switch (groupId)
            {
                case GROUPID_SET_RINGTONE:
                    applyRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUPID_SET_NOTIFICATION_SOUND:
                    applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUPID_SET_ALARM_SOUND:
                    applyRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share okListener, so that listener tells them apart by its which argument;
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the storage permission result; request codes 1 to 3 are the sound group ids passed
     * by setWithPermission. The sound is applied to pendingPermissionItem only when the first
     * result is granted, and the pending pair is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUPID_SET_RINGTONE:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        applyRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case GROUPID_SET_NOTIFICATION_SOUND:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        applyRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case GROUPID_SET_ALARM_SOUND:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        applyRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                // Call the super so that the framework can process callbacks (including Fragments)
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // This reset also runs for request codes forwarded to the base class.
        pendingRingtoneType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Records the pending request and asks whether to open the system screen for modifying
     * settings. OK launches that screen for a result, and onActivityResult then resumes with
     * setWithPermission if permission was granted.
     */
    private void requestWriteSettingsPermission(final int groupId, final int  index)
    {
        pendingRingtoneType = groupId;
        pendingPermissionItem = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // request the permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings page for this application's
                            // package.
                            intent.setData(Uri.parse("package:com.nortetec.Goyang.Dangdut.Hot"));
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS_ALLOWANCE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Before API 23 there is no per-app settings switch, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when stream stats or track metadata are ready. It clears the task and pending item at
     * once on the calling thread, then posts the UI work: the progress dialog is removed, the info
     * fields are filled, and the info dialog is shown. For example, an item titled 'Song' with a
     * stats title 'Now' gets trackInfoTitle 'Song', two line breaks, then 'Now'.
     */
    void showTrackInfo(final AudioItem item, final IcecastStats result)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // remove the blocking progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The line.separator system property gives the platform line break used
                    // between the info lines.
                    String lineSeparator = System.getProperty("line.separator");

                    // if there is no stream result, just show the item's own info
                    if ((result != null) && (result != IcecastStats.empty()))
                    {
                        // The comparison with IcecastStats.empty() above is by reference, so only
                        // that exact object counts as no result; a stats object with an empty
                        // title keeps the item's title alone.
                        boolean haveTitle = (result.getTitle().length() > 0);
                        if (haveTitle)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder shoutcastBuilder;

                        shoutcastBuilder = new StringBuilder();

                        // A non-zero status is reported as online, zero as offline.
                        if (result.status != 0)
                            shoutcastBuilder.append(getString(R.string.metadata_status_online));
                        else
                            shoutcastBuilder.append(getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(lineSeparator);
                        // The stats block lists status, current listeners out of the limit, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, result.listeners, result.listenerLimit));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = shoutcastBuilder.toString();
                        // Artist, album and year are cleared so values left from an earlier dialog
                        // do not appear; this path never fills them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    else
                    {
                        // Without stream stats only the item's own title and description are
                        // shown.
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }

                    // Newly fetched info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // show the dialog with the new info
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the view while it is set.
                    showDialog(DIALOG_TRACK_INFO);

                    needsTrackInfoLoad(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml; a null uri never needs a load.
     */
    private boolean needsTrackInfoLoad(String uri)
    {
        return ((uri != null) && !uri.equals(lastHtml));
    }

    /**
     * Creates the managed dialogs on first use of each id. The info dialog clears showingTrackInfo
     * when confirmed or cancelled, and the progress dialog cancels the running fetch when the user
     * cancels it.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progress;
        switch (id)
        {
            // The info layout is inflated without a parent, because the AlertDialog provides the
            // container through setView.
            case DIALOG_TRACK_INFO:
                // source view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // build the dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // show a progress dialog while we're getting info for the selected item
                progress = new ProgressDialog(this);
                dialog = progress;
                // Indeterminate because the fetch reports no progress.
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does work only while a task is running; removeDialog then
                        // discards the managed dialog so the next request creates a fresh one.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills each section from
     * the fields, hiding heading, divider and text together when the value is empty; for the
     * progress dialog it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // only populate the view while the track info is being shown
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;

                    // populate the view with the report data
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView lineText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows or hides its heading, divider and text together, so a
                    // heading appears only with its text.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineText != null)
                        {
                            lineText.setText(trackInfoArtist);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineText != null)
                            lineText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    lineText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineText != null)
                        {
                            lineText.setText(trackInfoAlbum);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineText != null)
                            lineText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    lineText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineText != null)
                        {
                            lineText.setText(trackInfoYear);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineText != null)
                            lineText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    lineText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineText != null)
                        {
                            lineText.setText(trackInfoShoutcast);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineText != null)
                            lineText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    lineText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineText != null)
                        {
                            lineText.setText(trackInfoDescription);
                            lineText.setVisibility(View.VISIBLE);
                            // restore the scroll position after the view is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out,
                                // restoring trackInfoScrollY, which is 0 for newly fetched info.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineText != null)
                            lineText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem: live streams get stream stats, asset items are
            // read from the app's assets, and other items go through FileMetadataTask. With no
            // pending item an error task is posted instead.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.trackType.isLiveStream())
                    {
                        // re-fetch the stream info if the url is set or has changed
                        if (needsTrackInfoLoad(audioItem.uri))
                        {
                            // save the item to be updated
                            pendingItem = audioItem;

                            IcecastStatsTask.Listener statsListener = new Audio229332TrackInfoItemCallback(this, audioItem);

                            // get the latest stream stats for display
                            IcecastStatsTask icecastTask = new IcecastStatsTask(statsListener);
                            // currentTask is set before execute so a cancel from the progress
                            // dialog can reach the task.
                            currentTask = icecastTask;
                            icecastTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // no need to fetch updated stream data, just show the dialog with the item's info
                            showTrackInfo(audioItem, IcecastStats.empty());
                        }
                    }
                    else
                    {
                        // save the item to be updated
                        pendingItem = audioItem;

                        // show the track info once it has been read
                        TrackInfoListener loadListener = new Audio229332TrackInfoReadyListener(this, audioItem);

                        // For asset items the descriptor is opened here, before the task runs; an
                        // IOException cancels the fetch and posts a task that shows the item's own
                        // title and description.
                        if (audioItem.isAsset())
                        {
                            AssetLoadTask assetTask = new AssetLoadTask(loadListener);
                            currentTask = assetTask;

                            try
                            {
                                // assets may be stored inside the playlist folder
                                String path = audioItem.uri;

                                // playlist is read without a null check, so an asset item needs a
                                // loaded playlist. With folder 'tracks' and uri 'a.mp3' the asset
                                // path becomes 'tracks/a.mp3'; a null or empty folder leaves the
                                // uri unchanged.
                                String playlistFolder = playlist.folder;
                                if ((playlistFolder != null) && !"".equals(playlistFolder))
                                    path = playlistFolder + '/' + path;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // Clearing both fields marks the fetch as finished before the
                                // fallback is posted.
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    // show the item's own title and description instead
                                    handler.post(new Audio229332ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(loadListener);
                            currentTask = fileMetadataTask;
                            // Items that are neither live streams nor assets are read from their
                            // uri by the metadata task.
                            fileMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio229332TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is pending, the same sound request resumes through setWithPermission, which
     * continues with the storage check; if not, the request is dropped. The base class receives
     * every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS_ALLOWANCE)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingPermissionItem != -1))
                    setWithPermission(pendingRingtoneType, pendingPermissionItem);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets a track as a system sound by starting SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. External storage must be mounted, the index valid and
     * the item not a live stream; a ringtone also needs telephony, while notification and alarm
     * sounds do not. Each failed check shows a toast instead.
     */
    private void applyRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        // notify the user of the failure
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // warn about phones without telephony
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // notify the user of the failure
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; every caller in this class
     * passes one of the three handled types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return name;
    }

    /*! @brief Connection to the audio playback service.

    When the service is connected, the activity's playlist and the service's
    playlist are reconciled and the playback UI is refreshed.
    */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the bind completes. It recovers the service, refreshes the UI and starts the
        // blink if paused, then reconciles playlists: a non-empty service playlist that is the
        // same list replaces the activity's, while a null or empty one is replaced by the
        // activity's playlist. A start waiting for the playlist begins with track 0, and the mode
        // indicators are refreshed last.
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // get the binder and recover the AudioService connection
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();

            // the service is now bound
            serviceBound = true;

            refreshPlaybackUi();

            // audioService is used unchecked here, so the binder's serviceRef must resolve to a
            // live service.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                blinkTimer_start();

            if ((playlist != null) && (audioService != null))
            {
                // attempt to replace the playlist with the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist that is a different list is left alone, and the activity
                // keeps showing its own.
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance makes the list and the service share one
                        // object, so index changes made by either side are seen by both.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setPlayWhenReady(false);

                        // replace the existing adapter's playlist with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // null or empty playlist, use the activity's playlist
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setPlayWhenReady(false);
                }

                // check to see if we were waiting for the playlist to load
                if (awaitingPlaylistLoad)
                {
                    // playlist has been loaded, so start playing it
                    playTrack(0);

                    awaitingPlaylistLoad = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy or
        // the next connection.
        public void onServiceDisconnected(ComponentName className)
        {
            // no longer connected
            serviceBound = false;
        }
    };

    /*! @brief Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Recovers the cache service from the binder and hands it the name of this screen's cache
        // data file.
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // get the binder and recover the AudioCacheService connection
            cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();

            cacheServiceBound = true;

            cacheService.setPendingItem("Audio229332_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // The bound flag and cacheStore are cleared, but cacheService keeps its reference.
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A bare
     * playlist with this screen's id, modes and owner is first stored as the manager's last
     * playlist; the manager is told to save the result to Audio229332_playlist.json, and the
     * refresh spinner starts. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and the
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // replace the playlist data with the current source
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229332_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio229332/playlist_710808_574534_229332";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio229332_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229332_track_files);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229332_track_titles);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229332_track_descriptions);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229332_track_types);

        // the filename the playlist will be saved to
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229332_playlist.json");

        // auto-save the playlist after it is expanded
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, creating the PlaylistAdapter on first use and
     * otherwise swapping its playlist, then scrolls to the saved row. If a start is waiting for
     * the playlist, track 0 may start, and the wait ends either way.
     */
    private void updateAdapter()
    {
        if (recyclerView != null)
        {
            // setup the adapter for this view
            boolean createdAdapter = false;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null)
            {
                // A new adapter receives this activity as both listener types and the
                // audio_list_row_audio229332 row layout.
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229332);
                createdAdapter = true;
            }
            else
            {
                // replace the existing adapter's playlist with the new playlist
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            if (createdAdapter)
                recyclerView.setAdapter(adapter);

            // get the last list index and scroll to that position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is the first fully visible row saved by savePreferences; it is 0 when
                // nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (awaitingPlaylistLoad && (playlist != null) && (audioService != null))
            {
                // Playback starts when the service is stopped, or paused on a different playlist;
                // a service paused on this same playlist is left as it is.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // start playing the playlist if we were waiting, unless another playlist is actively playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                // we're not waiting anymore
                awaitingPlaylistLoad = false;
            }
        }
    }

    /**
     * Moves the playlist to the given row; when the adapter has an item there and a service is
     * connected, the playlist goes to the service with a play action and TRACK_INDEX, and
     * titleView is cleared so the title is set again. recyclerView must exist. Without a connected
     * service only the playlist index moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // get the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem testItem = (adapter != null) ? adapter.getItem(index) : null;

        // start the service
        if ((testItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // The service is set not to play on its own and to start at position 0 before the
            // explicit play intent arrives.
            audioService.setPlayWhenReady(false);

            // start the service
            Intent anIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            anIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", index);

            startService(anIntent);

            // status text gets set in the broadcast intent
            titleView = null;

            // bind if not yet bound
            if (!serviceBound)
            {
                // When not yet bound, the same intent is used to bind and onServiceConnected
                // refreshes the UI; when already bound, the UI is refreshed now.
                serviceBinding = true;
                bindService(anIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, stores the
     * mode by name under REPEAT_MODE in the shared AudioActivity preferences, and shows the
     * message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // update the service mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // save the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value immediately.
                editor.commit();
            }
        }

        // display message if one was passed
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it when SHUFFLE is chosen,
     * then to the service's playlist, whose order is reshuffled only when it differs from the
     * activity playlist's. The mode is stored under PLAYLIST_MODE and the indicator updated.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastMessage)
    {
        // update the current playlist
        if (playlist != null)
        {
            playlist.playMode = shuffleMode;

            if (shuffleMode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle();
        }

        // update the service's playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playMode = shuffleMode;

            if (shuffleMode == Playlist.PlayMode.SHUFFLE)
            {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save the shuffle mode
        SharedPreferences prefs = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // display message if one was passed
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Reads the repeat mode by name from preferences, defaulting to OFF. Enum.valueOf never
     * returns null and throws for an unknown name, so the fallback to the playlist, then the
     * service, then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // check out the preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // if that failed, get the playlist
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        // return what we found
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * same fallback chain.
     */
    private Playlist.PlayMode getShuffleMode()
    {
        // check out the preferences
        Playlist.PlayMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));

        // if that failed, get the playlist
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.playMode;
            else if (audioService != null)
                shuffleMode = audioService.getPlayMode();
            else
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        }

        // return what we found
        return shuffleMode;
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and when a playlist
     * exists its playback state name and current index, into this activity's private preferences;
     * updateAdapter reads listIndex back.
     */
    private void savePreferences()
    {
        // save the list index so we can restore it later
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor= prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a connected service and a new playlist. The comparison below
        // uses the playlist field, which both callers have already set to newPlaylist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.checkState() is called before the comparisons below.
                Playlist.checkState();

                // When the service's list differs from the activity's, a different list altogether
                // returns early and is not replaced; the same list in a new object has its current
                // track carried over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // find the service's current item in the new playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the item is looked up in the new list with indexOf,
                    // then with indexOfUri. For example, if index 3 holds some other item while
                    // the playing item sits at 5 in the new list, newPlaylist moves to 5.
                    if ((currentTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            // if that failed, search the new list by uri
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // A lookup that found nothing (-1) or an out-of-range index leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // remember the current playback state so we don't lose Paused
                newPlaylist.playbackState = audioService.getState();
            }

            // The service ends up holding newPlaylist from position 0 unless the early return
            // above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /*! @brief Broadcast receiver handling playback service messages. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /*! @brief Handle playback service messages.
        @param context The application context.
        @param intent The message intent.
        */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every message is dropped unless the service is playing this activity's playlist, so
            // playback of another playlist does not change these controls.
            String action = intent.getAction();

            // ignore these messages unless our playlist is the active one
            if (isPlayingCurrentPlaylist())
            {
                if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // for null or an unknown name.
                    String state = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");

                    intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);

                    // handle player state
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState)
                    {
                        // Preparing shows the service's now-playing text, shows pause, stops the
                        // blink and resets the position display to 0:00.
                        case Preparing:
                            // the track info is about to be updated
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updateControlButtons(true);
                            blinkTimer_stop();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the position, shows play, stops the blink and clears the
                        // title unless it is the no_track text.
                        case Stopped:
                            resetSeekBar();

                            // update the controls if the service has stopped
                            updateControlButtons(false);
                            blinkTimer_stop();

                            // clear the status text unless it is the 'No track' string
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing refreshes the whole player UI, which also schedules the
                        // once-a-second progress updater.
                        case Playing:
                            refreshPlaybackUi();
                            updateControlButtons(true);
                            blinkTimer_stop();
                            break;
                        // Paused shows play and starts blinking the current time.
                        case Paused:
                            updateControlButtons(false);
                            blinkTimer_start();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the row indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position arrives in milliseconds, the same unit as the seek bar's
                        // maximum, which refreshPlaybackUi sets from getDuration; a missing extra
                        // reads as 0.
                        int milliseconds = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(milliseconds);

                        // set the time display
                        setCurrentTime(TimeFormat.format(milliseconds));
                    }
                }
                else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // an empty text is replaced by the 'No track' string
                    String value = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes no_track; otherwise, while the service is
                    // stopped and the current status is something other than no_track, the title
                    // is cleared.
                    if ((value == null) || (value.length() == 0))
                        value = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                        value = ""; // if the service stopped and the status isn't the 'No track' string, clear it

                    // update the status text
                    setTrackTitle(value);
                }
                else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR".equals(action))
                {
                    // set error status
                    String value = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (value != null)
                        setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Re-reads the seek bar and syncs it with the service: it is enabled only while the service
     * plays this playlist, its maximum comes from the duration, and its progress and both time
     * labels from the position. While playing, the progress updater is posted again one second
     * later on every call. A touch listener that seeks is installed, and the play and pause
     * buttons are updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Without a track only the progress is reset; the time labels keep their text.
                if (audioService.hasTrack())
                {
                    // The title is set here only while titleView is null, that is, when no text
                    // has been pushed since onStop or playTrack cleared it.
                    seekBar.setMax(audioService.getDuration());

                    // update the status text if it hasn't been set yet
                    if ((titleView == null) && (audioService != null))
                        setTrackTitle(audioService.getNowPlayingText());

                    // get the current seek position
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means it is unknown and is shown as 0:00.
                    if (currentPosition != -1)
                    {
                        // update the progress bar immediately
                        seekBar.setProgress(currentPosition);

                        // set the time display
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set the time display
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is also shown as 0:00.
                    if (totalTime != -1)
                        setTotalTime(TimeFormat.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // keep updating the progress while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // no current track, so no progress
                    seekBar.setProgress(0);
                }

                // update the player based on progress change events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStopTrackingTouch(SeekBar standardSeekBar)
                    {
                    }

                    public void onStartTrackingTouch(SeekBar standardSeekBar)
                    {
                    }

                    // Only touch-driven changes seek; the setProgress calls made by broadcasts and
                    // the updater also arrive here but fail the fromTouch check. The time label
                    // follows the thumb even when the service is no longer on this playlist.
                    public void onProgressChanged(SeekBar standardSeekBar, int offsetMilliseconds, boolean fromTouch)
                    {
                        // if the user changed the value, pass it on to the service
                        if (fromTouch && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(offsetMilliseconds);

                            // set the time display
                            setCurrentTime(TimeFormat.format(offsetMilliseconds));
                        }
                    }
                });

                // update the player UI
                updateControlButtons(audioService.isPlaying());
            }
            else
            {
                // no active service, just disable the progress updates
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second, updating the bar and the label, then posts itself
     * again while the service is playing. Once playback stops, or the service or seek bar is gone,
     * it stops reposting until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        // update the progress bar immediately
                        seekBar.setProgress(currentPosition);

                        // set the time display
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        // With an unknown position (-1) the label shows 0:00.
                        seekBar.setProgress(currentPosition);

                        // set the time display
                        setCurrentTime("0:00");
                    }

                    // set up the timer if we're playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load Audio229332_playlist.json with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * reply, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.action.LOAD", null, this, Audio229332_PlaylistManager.class);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229332_playlist.json");
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the current playlist as the manager's last playlist, then asks the manager to save it
     * to Audio229332_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.action.SAVE", null, this, Audio229332_PlaylistManager.class);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229332_playlist.json");
        Audio229332_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the refresh spinner as the refresh item's action view, or, when the menu does not
     * exist yet, sets startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            // animation is running, so no need to start it later
            startProgressWhenReady = false;
        }
        else
        {
            // menu not ready yet, so wait till it is before doing the progress animation
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner when the item exists and clears the deferred flag in any case, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        // whether animation ran or not, we are done
        startProgressWhenReady = false;
    }

    /*! @brief Our receiver for playlist manager broadcast messages. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /*! @brief Handle all playlist manager broadcast messages.
        @param context The application context.
        @param intent The message intent.
        */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles manager results. LOADED and EXPANDED both take the manager's last playlist,
            // apply the stored modes, sync it with the service, rebind the list and, if the
            // service had no list or the old one, hand it the new list; LOADED also re-saves and
            // refreshes playback, while EXPANDED stops the spinner. NOT_LOADED starts an
            // expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
            Playlist newList;
            String action = intent.getAction();

            // handle two cases, one where the load completed and one where it didn't
            if ("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // is on the same list as the old one.
                boolean wasPlayingSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // pull the repeat/shuffle states from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                // A null result from the manager leaves the current playlist in place.
                newList = Audio229332_PlaylistManager.getLastPlaylist();
                if (newList != null)
                {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // handle syncing the state of the new playlist with the service
                    syncServicePlaylist(playlist);

                    // update the adapter
                    updateAdapter();
                    updateModeIndicators();

                    // re-save the playlist now that we've got a good one to work with
                    savePlaylist();

                    // if the previous playlist was the active one, replace it now with the new list
                    if (wasPlayingSamePlaylist)
                    {
                        // The service takes the new list here when it had none or was on the old
                        // one, starting from position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the time blink when the service is paused on this list.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            blinkTimer_start();
                    }
                }
            }
            else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist now
                expandPlaylist();
            }
            else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist but without a re-save, since expandPlaylist
                // asked the manager to save after expanding; the spinner is stopped even when no
                // playlist came back.
                boolean wasPlayingSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // pull the repeat/shuffle states from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                newList = Audio229332_PlaylistManager.getLastPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    // handle syncing the state of the new playlist with the service
                    syncServicePlaylist(playlist);

                    // update the adapter
                    updateAdapter();
                    updateModeIndicators();

                    // if the previous playlist was the active one, replace it now with the new list
                    if (wasPlayingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // remove the refresh progress indicator
                stopRefreshAnimation();
            }
            else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229332.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // When present, the STATUS extra must name a PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // ensure the progress indicator is removed
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The total-time view is found once and cached; onStop does not clear it.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Moves the bar to 0 and shows 0:00 without touching the total time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Cached by refreshPlaybackUi and resetSeekBar, and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /*! @brief Timer that blinks the current time display while playback is paused. */
    private BlinkTimer trackTimeTicker = new BlinkTimer(new Runnable()
    {
        // On each tick the current-time label is shown or hidden according to blinkVisible, which
        // then flips; nothing happens until setCurrentTime has cached the view.
        public void run()
        {
            if (currentTimeView != null)
            {
                // update the visibility
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // toggle the visibility for the next pass
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started when the service is found paused on connection or on a playlist load, or reports
     * Paused.
     */
    private void blinkTimer_start()
    {
        if (trackTimeTicker != null)
            trackTimeTicker.start();
    }

    /**
     * Stops the ticker and forces the label visible so it is not left hidden mid-blink; when the
     * label was never cached, the ticker is not stopped.
     */
    private void blinkTimer_stop()
    {
        if ((trackTimeTicker != null) && (currentTimeView != null))
        {
            // stop the timer task
            trackTimeTicker.stop();

            // ensure that the time is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can persist
     * it.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /*! @brief Configure toolbar options.
    @param the menu being displayed.

    Enable or disable toolbar items based on configuration flags.
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // load the XML for the options menu
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, keeps or removes the share and refresh items, and remembers
        // the refresh item so a spinner requested before the menu existed starts now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show or remove the share action
        if (shareButtonEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start the refresh animation if we're already waiting for it
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // set the shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlayMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (shuffleMode == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // set the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at repeat_mode_off so a mode not listed below still checks a valid entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*! @brief Intercept toolbar menu events.
    @param menu that was selected.
    @returns True if this event was handled, false otherwise.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // see which item was selected
        boolean result = true;

        // process the click event
        int id = item.getItemId();
        // result stays true for handled items. The repeat items without a playlist, both shuffle
        // items and unknown ids set it to false, and the return then also gives the item to the
        // base class.
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, then rebuilds the playlist through expandPlaylist.
            case R.id.refresh:
                savePreferences();

                // the playlist needs to be refreshed, so expand it again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.share:
                // With a service track, the text is listening_to applied to the now-playing text,
                // unless that text is empty or no_track, followed by the uri for remote items.
                // Otherwise the playlist's current item goes through getShareText, and an empty
                // result falls back to the station name. For example, the text 'Artist - Song' on
                // a remote item gives listening_to with it, a space, then the uri.
                String detail = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String value = audioService.getNowPlayingText();
                    if ((value != null) && (value.length() > 0) && !value.equals(getString(R.string.no_track)))
                        detail = getString(R.string.listening_to, value);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (detail.length() > 0)
                            detail += " ";
                        detail += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // getShareText accepts a null item and returns an empty string for it.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    {
                        detail = getShareText(selectedItem);
                    }
                }

                if (detail.length() == 0)
                    detail = getString(R.string.listening_to, AppInfo.getStationName(this, appInfoId));

                // start the sharing intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                // no need for an explicit packageName here, this is just intended for the share GUI
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detail);
                startActivity(intent);
                break;
            // Stop sends the service its stop action and counts as handled even with no service.
            case R.id.stop:
                if (audioService != null)
                {
                    // stop the current track
                    Intent anIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(anIntent);
                }
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as its title, an optional bracketed list of the non-empty genre, artist and
     * album, then the uri for remote items, and wraps the result in listening_to. For example,
     * title 'Song', no genre, artist 'A', album 'B' and a remote uri u give listening_to applied
     * to 'Song (A, B) u'.
     */
    private String getShareText(AudioItem audioItem)
    {
        // detail will be "Title (Genre, Artist, Album) Address", or the address alone if there is no title
        String detail = "";

        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String itemGenre = audioItem.genre;
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                boolean hasGenre = (itemGenre != null) && (itemGenre.length() > 0);
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                if (hasGenre || hasArtist || hasAlbum)
                {
                    itemTitle += " (";

                    if (hasGenre)
                    {
                        itemTitle += itemGenre;
                        if (hasArtist)
                            itemTitle += ", " + itemArtist;
                        if (hasAlbum)
                            itemTitle += ", " + itemAlbum;
                    }
                    else if (hasArtist)
                    {
                        itemTitle += itemArtist;
                        if (hasAlbum)
                            itemTitle += ", " + itemAlbum;
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += itemAlbum;
                    }

                    itemTitle += ")";
                }

                detail = itemTitle;

                // append the address
                if (audioItem.isRemote())
                {
                    if (detail.length() > 0)
                        detail += " ";
                    detail += audioItem.uri;
                }
            }
            else
            {
                // An item without a title falls back to its uri, remote or not, or to empty text
                // when that is missing too.
                itemTitle = audioItem.uri;
                if ((itemTitle != null) && (itemTitle.length() > 0))
                    detail = audioItem.uri;
                else
                    detail = "";
            }
        }

        // Empty text is returned unwrapped, so callers can detect it and use their own fallback.
        if (detail.length() > 0)
            detail = getString(R.string.listening_to, detail);

        return detail;
    }

    /**
     * titleView caches the title view and doubles as a flag, null meaning the title should be set
     * again; statusText is the last text set; awaitingPlaylistLoad asks for track 0 once a
     * playlist and service are ready.
     */
    private TextView titleView;
    private String statusText;
    private boolean awaitingPlaylistLoad;

    /**
     * Cached play and pause buttons whose visibility updateControlButtons swaps.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*! @brief Handler for the player control buttons.
    @param v - the view that was clicked.
    */
    @Override
    public void onClick(View v)
    {
        // Play hands the playlist to the service and plays its current index; pause and stop send
        // their actions. Previous and next go to the service while it plays this playlist,
        // otherwise they move this playlist's index and redraw the list without sending a play
        // intent. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // start playing the playlist's current track
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent anIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // TRACK_INDEX is the playlist's current index, or 0 without a playlist.
                        anIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        anIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
                        startService(anIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        // pause all playback
                        Intent anIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(anIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        // stop the current track
                        Intent anIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(anIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent anIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(anIntent);
                    }
                    else if (playlist != null)
                    {
                        // step back in the playlist
                        playlist.previous();

                        // display the new track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent anIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(anIntent);
                    }
                    else if (playlist != null)
                    {
                        // advance in the playlist
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // display the new track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    // toggle the shuffle mode
                    Playlist.PlayMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode, newRepeatMode;
                    // repeatMode and newRepeatMode start equal; each case sets newRepeatMode to
                    // the next mode in the cycle before applying it.
                    repeatMode = newRepeatMode = getRepeatMode();

                    // advance to the next mode in this order: none, track, all
                    switch (repeatMode)
                    {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the flag is true and the service plays
     * this playlist, play otherwise.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        // show pause while our playlist is playing, play otherwise
        boolean guiIsPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (guiIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (guiIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the shuffle drawable in the inactive icon colour; SHUFFLE
     * only switches to the accent colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the single-repeat
     * drawable in the accent, ALL_TRACKS the plain drawable in the accent; when two filters are
     * set, the last call wins.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Cached by setTotalTime on first use.
     */
    private TextView totalTimeView;
}
