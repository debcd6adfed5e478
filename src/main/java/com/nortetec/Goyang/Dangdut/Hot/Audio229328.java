/*
 * An activity that lists an audio playlist and drives playback through a bound player service.
 * onCreate builds the playlist in one of two ways: a static one straight from resource arrays, or
 * a dynamic one that the playlist manager service loads from a JSON file or expands and then
 * announces by broadcast. onStart binds the player service and registers three broadcast
 * receivers, and onStop undoes both, so broadcasts only reach a started activity. Player
 * broadcasts drive the seek bar, the play and pause buttons, the title line and a blinking time
 * display, but only while the service plays this activity's playlist. Shuffle and repeat modes are
 * stored in shared preferences and read back from there, and context menu groups dispatch track
 * info, ringtone, share and cache actions by track index.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Audio229328 activity
 */
public class Audio229328 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {


    /***************************************************************************
     * Hierarchy constants
     **************************************************************************/
    private static final boolean sEnabledByDefault = true;
    /**
     * One static checker is shared by every instance. isParentReachable passes it this activity
     * and the "material" key, and the base class helper decides the answer.
     */
    private static final AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Reports the parent as reachable or not by delegating to the shared static checker. Nothing
     * in this class caches the answer, so each call asks the checker again.
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the class constant, which is fixed at true, so the base class always gets a toolbar
     * request from this activity.
     */
    @Override
    protected boolean isToolbarEnabled(){
        return sEnabledByDefault;
    }

    /**
     * Tells the base class this screen is not a detail screen. What the base class does with that
     * is decided there.
     */
    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Returns false, so the base class is told not to apply its own window color handling for this
     * activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource rather than from code. Changing
     * that array changes what the base class considers as parents.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /***************************************************************************
     * Analytics constants
     **************************************************************************/
    protected String getActivityTypeForAnalytics(){
        // A fixed type label for analytics. It is the same word that getEventName lowercases into
        // its event name.
        return "Audio";
    }

    /**
     * The analytics title is the localized activity title, the same resource that onCreate puts on
     * the toolbar, so the two cannot drift apart.
     */
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio229328_activity_title);
    }


    /***************************************************************************
     * Content view
     **************************************************************************/
    protected void setContentView(){
        // The base class calls this to set the layout. audio_main must provide the music_controls
        // stub, the recycler, the seek bar and time views, and the ad layout that the other
        // methods look up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the muted palette color from onToolbarSwatchReady and paints the control bar
     * background with it. It stays zero until a usable swatch arrives.
     */
    private int toolbarSwatchColor;

    /**
     * Sets up the music controls, the playlist and the ad layout.
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The super call comes first so the base class has set the content view before the
        // findViewById calls below run.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229328_activity_title);

        // Inflating the stub is what creates the play, pause, prev, next and indicator views.
        // Every lookup that follows depends on this having happened.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Turn on the ViewStub to show the music controls
        if (stub != null) {
            // The control layout is chosen at runtime. With NO_ID the inflated view keeps the id
            // written in its own layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. updatePlayButtons later toggles their visibility, and
        // it also looks them up lazily if the fields are still null.
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        // Prev, next and the two mode indicators are only wired to onClick. Their views are looked
        // up again by id whenever they are recolored.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null){
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null){
            nextButton.setOnClickListener(this);
        }
        // The shuffle indicator is held in a local named playlistButton. onClick matches on
        // R.id.indicator_shuffle to toggle shuffle mode.
        ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playlistButton != null){
            playlistButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked here, so the layout must contain R.id.recycler or this
        // call throws.
        recyclerView.setHasFixedSize(true);

        // Set the linear layout manager on the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine if a default station id was provided
        if (stationId == -1){
            // On a fresh instance the field still holds its -1 initializer, so the app's default
            // station is used. The station id only feeds the share-text fallbacks.
            stationId = AppInfo.getDefaultStationId(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys. Missing keys yield false,
        // null or 0, so a bundle from older state simply leaves those values unset.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastStatusHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the last status line back in the title view after recreation. A null status
                // leaves the layout's own text in place.
                setTrackTitle(statusText);
            }
            // These three flags control the refresh menu item and its spinner. onCreateOptionsMenu
            // reads them later, so they must be restored before the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Set flags
        pendingPlaybackSync = false;

        // Build or load the playlist unless the playlist manager is already working on it
        boolean playlistLoading = Audio229328_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // This instance therefore starts no second request and builds no static list.
        if (!playlistLoading) {
            // The decision comes from the track types and file arrays. An expandable playlist is
            // built by the manager service and cached in Audio229328_playlist.json.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229328_track_types, R.array.Audio229328_track_files);
            if (playlistExpandable) {
                // Playlist is dynamic - try to restore a saved playlist first, and expand playlist
                // if needed
                needRefresh = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms. That fits in an int and widens to long for
                // the extra.
                long maxAge = 1000 * 60 * 60 * 24; // 24 hours (in milliseconds)
                if (showingTrackInfo || pendingItem != null) {
                    // When the track info dialog was showing or being fetched before recreation, a
                    // zero maximum age is passed instead of one day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Playlist is static - use that
                Playlist.PlaylistBuilder pb =
                        new Playlist.PlaylistBuilder(this);
                // This id string is the same one expandPlaylist sets, so both build paths give the
                // playlist the same identity.
                pb.id = "Audio229328/playlist_710808_574534_229328";
                pb = pb.fromResources(
                        this,
                        R.array.Audio229328_track_files,
                        R.array.Audio229328_track_titles,
                        R.array.Audio229328_track_descriptions,
                        R.array.Audio229328_track_types
                );
                // The modes come from shared preferences through getShuffleMode and getRepeatMode,
                // so a static list starts in whatever mode the user last chose.
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.playMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                // The owner is recorded as this class's name. expandPlaylist sets the same value,
                // so both paths produce playlists with one owner.
                pb.ownerClassName = this.getClass().getName();
                playlist = pb.build();
                // A static playlist is ready at once, so the adapter is bound here. Dynamic
                // playlists are bound later, from PlaylistManagerReceiver.
                bindAdapter();
            }
        } else {
            // Expanding playlist
            if (savedInstanceState == null){
                // Expandability is worked out only on a fresh start. After recreation it was
                // already read from the bundle together with needRefresh.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio229328_track_types,
                        R.array.Audio229328_track_files
                );
                // needRefresh decides whether onCreateOptionsMenu keeps the refresh item, which is
                // only useful for dynamic lists.
                needRefresh = playlistExpandable;
            }
            // The menu usually does not exist yet at this point. startRefreshAnimation then only
            // sets startProgressWhenReady, and the spinner appears once the menu is created.
            if (Audio229328_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure we have audio media controller accessible from phone hardware volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request or load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout. onRestart calls AdHelper.refresh, but only for
        // expandable playlists.
        AdHelper.loadAd(this, adLayout);

        // Remember the current display rotation
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // displayRotation keeps its -1 initializer if no default display is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null){
            displayRotation = display.getRotation();
        }

        // Color the media controls immediately using theme color
        applyThemeColors(-1);
    }

    /**
     * Both tints begin at the same fixed literal until applyThemeColors replaces them.
     * updateShuffleIndicator and updateRepeatIndicator read these fields later.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Works out the active and inactive tints and applies them to the control views. A color of -1
     * means "take the accent from the toolbar theme", and the previous active value is kept if
     * that attribute does not resolve; any other value is used as given. The inactive tint starts
     * equal to the active one and becomes a theme-derived variant when the toolbar theme resolves.
     * Transport buttons and texts take the active tint, and the two mode indicators take the
     * inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int color){
        // Get current activity's theme color (toolbar_theme) and set the media controls to
        // match the theme accent color
        if (color == -1){
            // A theme id of 0 means the attribute is not set in this theme. The active color is
            // then left unchanged.
            int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        // The inactive tint starts equal to the active one, so without a toolbar theme the
        // indicators look like the other controls.
        inactiveColor = activeColor;
        // The theme is resolved again here because the first lookup only runs in the -1 branch.
        int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0){
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Each view is looked up and null-checked separately, so a control layout without some of
        // these views still gets the rest tinted.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The base class calls this with palette colors. A muted value of -1 means no background is
     * set, and the active tint is then taken from intPixelColor, or from the theme if that is also
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedPixelColor, int intPixelColor){
        // The swatch is only stored and applied when one was found. Otherwise the bar keeps its
        // layout background.
        if (mutedPixelColor != -1){
            toolbarSwatchColor = mutedPixelColor;
            LinearLayout mediaControlsView =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Apply active/inactive colors using the swatch value
        applyThemeColors(intPixelColor);
    }

    /**
     * @return analytics event name
     */
    private static String getEventName(){
        // Concatenates and lowercases to the constant text "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Binding and receiver registration live in onStart and are undone in onStop, so the service
     * link and broadcasts exist only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind player service
        if (!serviceBound && !serviceBinding) {
            // This flag blocks a second bindService while the first is still pending.
            // onServiceConnected sets serviceBound, and onStop clears both flags.
            serviceBinding = true;
            // The bind intent names this activity as context and AudioService as target. playTrack
            // reuses the same playerConnection if it has to bind.
            Intent i = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register interest in player service state change broadcasts
        if (audioReceiver == null) {
            // All five player actions go to AudioServiceReceiver. It ignores every one of them
            // unless the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(this, audioReceiver, filter);
            }
        }

        // Register interest in the SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            // Ringtone results arrive on their own receiver, separate from player broadcasts, and
            // get the default category.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(this, setRingtoneReceiver, filter);
            }
        }

        // Register interest in the playlist manager service broadcasts
        if (playlistReceiver == null) {
            // These broadcasts carry no playlist. The receiver fetches the result from the static
            // Audio229328_PlaylistManager.getPlaylist.
            IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Initialize seekbar if track is playing already
        setupSeekBar();

    }

    /**
     * Runs when the activity comes back after onStop. For dynamic lists it refreshes the ad and
     * then follows up on whatever the manager last reported.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Static playlists never change, so only expandable ones are reloaded here.
        if (playlistExpandable) {
            AdHelper.refresh();
            // EXPANDED triggers another expansion and SAVED triggers a load limited to one day.
            // Any other status does nothing here.
            PlaylistStatus status = Audio229328_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist (also saves playlist)
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist (if it's older than 24 hours, it will be expanded)
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pausing saves the list position and the selection so that bindAdapter can scroll back to
     * them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, not just on stop, so the scroll position survives even if the
        // process dies while in the background.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes everything onStart set up and drops view references that will be looked up again
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Static playlists are never saved to the file, so only expandable ones are written here.
        if (playlistExpandable) {
            // No save is started while the manager is saving or expanding. expandPlaylist asks for
            // a save after expansion, so the result is written anyway.
            if (!Audio229328_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with true lets the background loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too. Both flags are cleared so the next onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and set to null. That null is what lets onStart register a
        // new one on the next start.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Don't hold a reference to view that will no longer be used
        titleView = null;
        // Clear reference to seekbar
        seekBar = null;
        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * Metadata fetches are cancelled only here, not in onStop, so a fetch still running across a
     * stop and restart can complete.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Check for pending metadata lookups
        if (metadataTask != null) {
            // Cancelling the task keeps its listener from opening a dialog for an activity that is
            // being destroyed.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // The pending item is forgotten; a recreated instance gets it back from the bundle
        // instead.
        pendingItem = null;
        // Never hold reference to service longer than connected
        audioService = null;
    }

    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Marks the retain and returns whatever the base class retains; this class adds no object of
     * its own.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base call returns, so it is already true during the rest of
        // the configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These bundle keys are shared by onSaveInstanceState and onCreate. Renaming one string means
     * that value no longer comes back after recreation.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * The key text differs from the constant's name. Only the string value has to match between
     * save and restore.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Writes every field that onCreate restores, using the same BUNDLE_ keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // If there is a pending metadata task, save the item that is getting the track info
        if (pendingItem != null) {
            // The item is written only when set. A missing key reads back as null, so no fetch is
            // resumed after recreation.
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        // Save Shoutcast metadata (if available)
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastStatusHtml);

        // Save info for track info dialog (if it's showing)
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info strings are saved whether or not the dialog is open. onPrepareDialog only binds
        // them when showingTrackInfo is true.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save menu state
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        // needRefresh and playlistExpandable are saved so that a recreated activity skips
        // recomputing them in the loading branch of onCreate.
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save status text
        outState.putString(BUNDLE_STATUS_TEXT, statusText);

    }

    /**
     * Nothing is done beyond the base class, because onCreate has already read the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // PLAYLIST MANAGEMENT / EXPANSION ////////////////////////////////////////////////////////////

    /**
     * Starts expansion of the dynamic playlist (if applicable); playlist is saved after expansion
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild the dynamic list. An empty playlist with this activity's id,
        // modes and owner is handed over through a static setter. The EXPAND intent then carries
        // the resource array ids the manager fills it from. The outcome comes back as
        // PLAYLIST_EXPANDED or ERROR, and both stop the spinner started at the end of this method.
        Intent i = new Intent(
                "com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio229328_PlaylistManager.class);
        // The builder gets no track arrays. The manager fills in the tracks from the resource ids
        // sent as extras.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio229328/playlist_710808_574534_229328";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.playMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = this.getClass().getName();
        // The empty playlist is placed in the static slot before startService, so it is there when
        // the service handles the EXPAND intent.
        Audio229328_PlaylistManager.setPlaylist(pb.build());
        // Only resource ids travel in the intent. The manager reads the arrays itself.
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229328_track_files);
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229328_track_titles);
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229328_track_descriptions);
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229328_track_types);
        // This is the same file name that loadPlaylist and savePlaylist use, so an expansion
        // replaces the cached list.
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229328_playlist.json");
        // With this set, the manager saves on its own after expanding. That is why onStop skips
        // its own save while an expansion runs.
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Started after the request so the spinner shows even before the manager replies.
        startRefreshAnimation();
    }


    // RECYCLERVIEW ///////////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so saveListState and bindAdapter can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Attaches the playlist to the recycler view and restores the list position.
     */
    private void bindAdapter(){
        // Attach the adapter to the recycler view
        if (recyclerView != null) {
            // Attaches the playlist to the list. The first call creates a PlaylistAdapter with
            // this activity as click and context-menu listener, and later calls only swap the
            // playlist into the existing adapter. It then scrolls to the row saved by
            // saveListState, or row 0 if none was saved. Finally, if a playback sync is pending
            // and the service is connected, it starts track 0 when the player is stopped, or
            // paused on a different list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                Audio229328.this,
                                Audio229328.this,
                                playlist,
                                R.layout.audio_list_row_audio229328
                        )
                );
            } else {
                // The adapter is reused, so PlaylistAdapter state tied to it is kept while its
                // data changes.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null){
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list view position (first visible item in list)
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            // getPreferences is storage private to this activity. It is separate from the
            // "AudioActivity" shared preferences that hold the modes.
            if (prefs != null) {
                int firstItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }

            // See if playback needs to sync with a pending playlist
            if (pendingPlaybackSync) {
                // The sync flag is only cleared once both the playlist and the service exist.
                // Until then it waits for onServiceConnected, which also checks it.
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Start playback from the top if the player is stopped, or paused on
                    // a different playlist
                    boolean playThisTrack = audioService.isStopped() ||
                            audioService.isPaused() && !samePlaylist;
                    // Java operator precedence makes the condition "stopped, or (paused and
                    // different playlist)". For example, a player paused on this same list gives
                    // false and is left paused.
                    if (playThisTrack) {
                        playTrack(0);
                    }
                    pendingPlaybackSync = false;
                }
            }

        }
    }


    /***************************************************************************
     * Item click event listeners
     **************************************************************************/
    @Override
    public final void onItemSelected(int itemIndex){
        // Negative indexes are ignored, for example -1 for a tap that has no adapter position.
        if (itemIndex >= 0){
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    // PLAYBACK RELATED ///////////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex) {
        // Selects the index on the playlist. Then, only when the adapter has an item at that index
        // and the service is connected, it gives the playlist to the service and sends a play
        // intent with the index. startPosition is reset to 0 and play-when-ready to false before
        // the intent goes out. If the service is not bound yet, the same intent is used to bind;
        // otherwise the seek bar is refreshed straight away.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assumed to be non-null here. onCreate sets it and throws if it is
        // missing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Build an intent to initiate playback if the item is not null
        if (selectedItem != null && audioService != null) {
            // The playlist is handed over on every play request, so the service plays this list
            // even if it held another one before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            // The play action comes from the service instance, and the intent targets that
            // instance's class.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", trackIndex);
            // Start player service
            startService(i);
            // Force the track title to be refreshed
            titleView = null;
            // Bind the player service (so we can get update notifications from it)
            if (!serviceBound) {
                // The flag is raised before binding so onStart does not bind a second time while
                // this bind is pending.
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the seek bar
                setupSeekBar();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, recolors the indicator, and
     * stores the enum name under REPEAT_MODE, which getRepeatMode reads back. Menu selections pass
     * a null message and indicator clicks pass one. Only a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The indicator uses the tints from applyThemeColors, so its color follows the current
        // theme or swatch.
        updateRepeatIndicator(mode);
        // Preference persistence
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot" + "." +
                        "AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Storing mode.name() matters because getRepeatMode parses the value with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0){
            showToast(displayMessage);
        }
    }

    /**
     * Sets the play mode on this playlist and on the service playlist. This playlist is shuffled
     * first so the service playlist can be compared against the new order. The service copy is
     * only reshuffled when hasSameOrder reports a different order, so two lists that already share
     * one order are not shuffled again. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String displayMessage) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Without a connected service this is null and only the activity playlist changes.
        final Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist != null) {
                    // Only reshuffle the service playlist if it does not match the selected playlist
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // There is no selected playlist; reshuffle the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator is recolored even when neither playlist exists, so the button always shows
        // the chosen mode.
        updateShuffleIndicator(mode);
        // Preference persistence
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot" + "." +
                        "AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0){
            showToast(displayMessage);
        }
    }

    /**
     * Reads the stored enum name and uses OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a string that matches no constant, so only names written by
     * setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        // Read last known state from shared preferences first
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot" + "." +
                        "AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String svKey = "REPEAT_MODE";
            String svDefault = Playlist.RepeatMode.OFF.name();
            // Example: the stored text "ONE_TRACK" becomes RepeatMode.ONE_TRACK, and a missing key
            // becomes OFF.
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString(svKey, svDefault));
        }
        // Otherwise get it from the playlist or service
        if (result == null) {
            result = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     * Every caller gets the persisted mode rather than the playlist's own field.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode result = null;
        // Read last known state from shared preferences first
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot" + "." +
                        "AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String svKey = "PLAYLIST_MODE";
            String svDefault = Playlist.PlayMode.SEQUENTIAL.name();
            // Example: a missing key gives SEQUENTIAL, which onPrepareOptionsMenu shows as
            // "shuffle off".
            result = Playlist.PlayMode.valueOf(sharedPrefs.getString(svKey, svDefault));
        }
        // Otherwise get it from the playlist or service
        if (result == null) {
            result = playlist != null ? playlist.playMode
                    : audioService != null ? audioService.getPlayMode()
                    : Playlist.PlayMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row under listIndex, together with the playlist's playback
     * state name and current index. bindAdapter reads back only listIndex.
     */
    private void saveListState(){
        if (layoutManager != null){
            // Save the current list position
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the position
            // falls back to the top.
            if (firstVisiblePosition == -1){
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The playback state and index are written only when a playlist exists.
                        // The list position is written either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /********************************************************************************************
     * Options menu delegates to base class...
     *******************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Builds the options menu. Share is kept as an always-shown icon action, and refresh is
        // kept only when needRefresh is set. A kept refresh item is stored so the spinner can be
        // attached to it. If a refresh began before the menu existed, startProgressWhenReady
        // starts the spinner now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share flag is fixed at true in this class, so the else branch that removes the item
        // is not reached here.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Set flags for ALWAYS (2) show as action
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Add an icon to the share item - no text
                if (shareMenuItem != null) {
                    // Set flags for ALWAYS (2) show as action
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set icon for the share action menu item
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu if not showing
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This picks up a refresh that began before the menu existed, for example one started
            // by the expanding check in onCreate.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh item, startRefreshAnimation falls back to only setting the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and false; what it adds is decided in the base
        // class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /********************************************************************************************
     * Options menu event handling...
     *******************************************************************************************/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu group states
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio items that match the stored modes each time the menu is prepared. For
        // example, a stored ONE_TRACK checks repeat_mode_single.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any mode other than SEQUENTIAL checks "shuffle on".
                final Playlist.PlayMode mode = getShuffleMode();
                MenuItem playItem = shuffleModeMenu.findItem(
                        mode == Playlist.PlayMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (playItem != null) {
                    playItem.setChecked(true);
                }
            }
        }
        // Set repeat mode menu group checked states
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Starts as "off" so a mode outside the three cases still checks an item.
                int menuItem = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repItem = repeatModeMenu.findItem(menuItem);
                if (repItem != null) {
                    repItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection down here if there was no sub-menu
        boolean handled = false;
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist. Those selections are also passed to super.
        switch(item.getItemId()){
            case R.id.goto_current_track:
                // This item always shows the "no current track" toast. It does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so bindAdapter can scroll back to it when
            // PLAYLIST_EXPANDED rebinds the list.
            case R.id.refresh:
                {
                    // Save list view position
                    saveListState();
                    // Start (or restart) refresh
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat is only changed when a playlist exists. Shuffle has no such check because
                // setShuffleMode copes with a null playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle changes from the menu pass no message, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            // The share text is built in order of preference. First comes the service's
            // now-playing text, unless it is empty or the "no track" string, followed by the URI
            // of a remote item. Otherwise buildShareText of the selected item is used. Failing
            // both, "listening to" plus the station name is used. For example, now-playing "Song"
            // on a remote item with URI u gives listening_to("Song") followed by a space and u.
            case R.id.share:
                {
                    Intent shareIntent = null;
                    String shareText = "";
                    // Check if player is active and playing an item
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                        // Get details of current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Only remote URIs are appended. Local item locations stay out of the
                        // share text.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    } else {
                        // Get basic details of current selection
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            // Reached only when the service has no track. A current index of -1
                            // skips this, leaving the station-name fallback.
                            shareText = buildShareText(playlist.getCurrentItem());
                        }
                    }
                    // If the shareText is empty, use "Listening to <station name>" as payload
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                    }
                    // Sent as a plain ACTION_SEND with no chooser wrapped around it.
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // Stop is marked handled even without a service, so super never sees it.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /***************************************************************************
     * Context menu event handling
     **************************************************************************/

    private boolean isPlayingThisPlaylist () {
        // True only when the service and the playlist both exist and the service's playlist
        // isSameAs this one. Transport controls, the seek bar and AudioServiceReceiver all depend
        // on this check.
        return (audioService != null && playlist != null) ?
                playlist.isSameAs(audioService.getPlaylist()) : false;
    }
    
    /**
     * Builds the long-press menu for a row. Each item's id is the track index and each group id is
     * an action, and onContextItemSelected dispatches on that pair. Nothing is added unless the
     * playlist accepts the index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex)  {
        // An index the playlist rejects leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 is track info. It is offered only when the item resolves, and the item's
                // title becomes the menu header.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Do not allow ringtone functionality in Wifi-only devices as this is a phone feature
            if (ringtoneEnabled && hasTelephony()) {
                // Group 1 is ringtone, 2 is notification sound, 3 is alarm sound and 4 is share.
                // The same numbers serve as permission request codes later.
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. Groups 1 to 3 go through
     * canWriteSettings and otherwise through the settings prompt. Group 4 shares. Groups 11, 12,
     * 13 and 19 use the cache service directly when it is bound, or intents otherwise. Groups 14
     * and 15 play the track. Groups 16 to 18 pause, stop or reset only the current row of the list
     * the service is playing. Group 6 starts the track info flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled starts true and is never cleared, so a matched group does not fall through to
        // super.
        boolean handled = true;
        int itemIndex = item.getItemId();
        // Item ids are track indexes, so -1 cannot be a row of this menu and is passed on to
        // super.
        if (itemIndex == -1){
            return super.onContextItemSelected(item);
        } else {
            // Handle context menu selection
            switch (item.getGroupId()){
                case 1:
                    if (ringtoneEnabled) {
                        // If we can already write system settings, set ringtone as requested
                        // Otherwise, must handle appropriately based on Android version
                        if (canWriteSettings()) {
                            // Write-settings access is only the first gate.
                            // setRingtoneWithPermission then checks storage permission before
                            // anything is set.
                            setRingtoneWithPermission(1, itemIndex);
                        } else {
                            // The request is stored and the user is sent to the system settings
                            // screen. onActivityResult retries it afterwards.
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        // If we can already write system settings, set ringtone as requested
                        // Otherwise, must handle appropriately based on Android version
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        // If we can already write system settings, set ringtone as requested
                        // Otherwise, must handle appropriately based on Android version
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                // Sharing a row uses that row's own details, not the player's now-playing text as
                // the options menu does.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // Each failure shows its own toast, and only a built intent is started.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                // Get basic details of current selection
                                String shareText = buildShareText(selectedItem);
                                // If the shareText is empty, use "Listening to <something>" as payload
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 11 downloads with AUTOPLAY true and group 12 with AUTOPLAY false. The
                // boolean arguments to download differ in the same way when the service is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        // Only cacheable items are downloaded, and live streams never are, because
                        // they have no fixed file to store.
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // The bound service is called directly when available.
                                    // Otherwise the same request is sent as an intent to
                                    // AudioCacheService on the application context.
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent i = new Intent(
                                            "com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", selectedItem.uri);
                                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", true);
                                    this.startService(i);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent i = new Intent(
                                            "com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", selectedItem.uri);
                                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
                                    this.startService(i);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; this group has no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, through the bound service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent i = new Intent(
                                        "com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", selectedItem.uri);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the chosen row.
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 act only when the service plays this playlist and the row is
                // its current one. Other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (playingThisPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (playingThisPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Group 18 resets progress. For the playing row it seeks the player to 0 and
                // clears its cached progress. For other rows it only clears cached progress, and
                // only when the cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playThisTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            // Reset track progress
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            playThisTrack = true;
                        } else if (cacheService != null) {
                            // Resets the saved progress of a row that is not playing, so it starts
                            // from the beginning next time.
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            playThisTrack = true;
                        }
                        // The list is redrawn so any progress shown by the rows updates.
                        if (playThisTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            // Must be set before showDialog, because onPrepareDialog reads
                            // pendingItem to choose the fetch. It is also saved in the bundle.
                            pendingItem = selectedItem;
                            // Showing the progress dialog is what starts the metadata fetch,
                            // through onPrepareDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The request code (1, 2 or 3, the menu group) and row of a ringtone action that is waiting
     * for a permission. -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields are set together by the two request paths and cleared together by every result
     * and dismissal path.
     */
    private int pendingItemIndex = -1;

    /**
     * Stores the request, then checks storage permission. Without it, an explanation dialog is
     * shown first when the platform asks for one; otherwise the permission is requested directly
     * with the menu group as request code, which onRequestPermissionsResult maps back to a sound
     * type. With permission already granted, the sound is set at once and the stored request is
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // Based on the request code value (menu group ID), set ringtone, notification or alarm
        // sound as requested.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Check whether we have write permission
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Explain why permission is requested if it should be done
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user and wait for a response
                final String dialogString = getString(R.string.file_save_permission_request);
                // Cancel and any other button clear the stored request, so a later result cannot
                // act on a stale row.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            // The request code is read when the button is clicked. It still holds
                            // the value stored when the dialog opened, unless another request has
                            // replaced it since.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Can prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(
                                        Audio229328.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the explanation with back or a tap outside also clears the stored
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(dialogString, clickListener, cancelListener);
            } else {
                // Can immediately ask the user since explanation is not required
                ActivityCompat.requestPermissions(
                        Audio229328.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so set ringtone as requested
            switch(requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other
                // code sets nothing and is simply cleared.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation dialog. OK and Cancel share one click listener that switches on the
     * button, and back or an outside tap goes to the cancel listener. No neutral button is added,
     * so the listeners' neutral case is only reached through their default branch.
     */
    private void showPermissionDialog(String dialogString,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Show a dialog explaining the permission request
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(dialogString)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        // The dialog is built and shown each time and is not stored, so nothing dismisses it when
        // the activity stops.
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Handles the result of a storage permission request using the same codes 1 to 3. An empty
     * grantResults array, as happens when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This method is called as a result of asking the user to set specific permissions
        // Requests are set based on request code (set ringtone, notification or alarm sound)
        switch (requestCode) {
            // The row comes from pendingItemIndex, which was stored when the request was made.
            case 1:
                // Check if permission is now granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set individual track as ringtone
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Check if permission is now granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set individual track as notification sound
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Check if permission is now granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set individual track as alarm sound
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than 1 to 3 belong to the base class and are passed on to it.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, including those passed to super, so
        // each request acts at most once.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the request, then asks the user for write-settings access. OK opens the system screen
     * for this package with request code 50, and onActivityResult checks the outcome and retries
     * through setRingtoneWithPermission.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Stash the request for retry after permission is granted
        this.pendingRequestCode = requestCode;
        // Stored before the dialog opens, because onActivityResult needs both values after the
        // settings screen returns.
        this.pendingItemIndex = itemIndex;
        // Prompt for permission
        final String dialogString = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the "Can modify system settings" panel
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app's own entry.
                        intent.setData(Uri.parse("package:com.nortetec.Goyang.Dangdut.Hot"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(dialogString, clickListener, cancelListener);
    }

    /**
     * Before API 23 nothing is checked and true is returned. From 23 on, the answer comes from
     * Settings.System.canWrite.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Set while the track info dialog is open. Both dialog buttons and cancel clear it, and the
     * bundle carries it across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched. It is Parcelable so it can go into the bundle.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, restored after recreation and reset to 0 for each new
     * item.
     */
    int trackInfoScrollY;

    /**
     * Receives stream stats and opens the info dialog. It first clears the task and pending item.
     * It then posts to the main-thread handler to close the progress dialog, fill the info fields
     * and show the info dialog. A stats title becomes an extra title line and the stats become a
     * status block. Artist, album and year are always blank on this path.
     */
    private void showTrackInfo(final AudioItem item, final IcecastStats stats) {
        // Handle post execution actions
        metadataTask = null;
        // Cleared right away, before the posted work runs, so a cancel arriving in between finds
        // no task and does nothing.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so the info dialog opens in its place.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set shoutcast values
                    if (stats != null && stats != IcecastStats.empty()) {
                        // Build shoutcast status text
                        String ls = System.getProperty("line.separator");

                        // Shoutcast title (if available) plus track title
                        if (stats.getTitle().length() > 0) {
                            // Example: item title "News" and stats title "Live Show" give "News",
                            // a blank line, then "Live Show".
                            Audio229328.this.trackInfoTitle = item.title + ls + ls + stats.getTitle();
                        } else {
                            Audio229328.this.trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online and zero as offline. Listener counts,
                        // peak, maximum and bitrate follow on separate lines.
                        Audio229328.this.trackInfoShoutcast =
                                (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls +
                                getString(R.string.metadata_current_listeners, stats.listeners, stats.listenerLimit) + ls +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        // No shoutcast info, so just set the title
                        Audio229328.this.trackInfoTitle = item.title;
                        // An empty stream block hides that section in onPrepareDialog.
                        Audio229328.this.trackInfoShoutcast = "";
                    }
                    // Streams carry no tags, so these three sections are hidden for them.
                    Audio229328.this.trackInfoArtist = "";
                    Audio229328.this.trackInfoAlbum = "";
                    Audio229328.this.trackInfoYear = "";

                    Audio229328.this.trackInfoDescription = item.description;
                    Audio229328.this.trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog only binds the info views
                    // while this flag is true.
                    Audio229328.this.showingTrackInfo = true;
                    // Show dialog after the progress dialog is removed
                    Audio229328.this.showDialog(DIALOG_TRACK_INFO);
                    // Its result is not used here.
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastStatusHtml. For example, after a failed
     * fetch for URL u stores u, a later request for u skips the network and shows empty stats.
     */
    private boolean hasNewStatus(String iceCastUrl) {
        boolean result = false;
        // Only fetch shoutcast metadata if the url differs from the last one seen
        if (iceCastUrl != null && !iceCastUrl.equals(lastStatusHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Creates the managed dialogs once per id. The info layout is inflated into trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its child views. OK and cancel both clear
     * showingTrackInfo, so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // trackInfoView is replaced only when this dialog is created, so its reference belongs
            // to the current dialog.
            case DIALOG_TRACK_INFO:
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Build the dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Audio229328.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio229328.this.showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            // The progress dialog is indeterminate. onPrepareDialog starts the fetch each time it
            // is shown.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // Set the dialog presentation for track info in progress
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item, so no info dialog follows. When
                // no task exists, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts a fetch, depending on the id. Both are done here rather than
     * in onCreateDialog because this runs every time the dialog is shown, not only when it is
     * created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is bound from its field, and a section whose text is null or empty is
        // hidden together with its heading and divider line.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Bind data to the views in trackInfoView

                // TITLE
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the "no title" string, so the title section is
                // never hidden.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Example: an empty trackInfoArtist hides the artist heading, line and text; a
                // non-empty one shows all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Remove UI elements if there is no content to show
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)    artistLine.setVisibility(View.GONE);
                    if (artistText != null)    artistText.setVisibility(View.GONE);
                }

                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Remove UI elements if there is no content to show
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)    albumLine.setVisibility(View.GONE);
                    if (albumText != null)    albumText.setVisibility(View.GONE);
                }

                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Remove UI elements if there is no content to show
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)    yearLine.setVisibility(View.GONE);
                    if (yearText != null)    yearText.setVisibility(View.GONE);
                }

                // SHOUTCAST DATA
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Remove UI elements if there is no content to show
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)    shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)    shoutcastText.setVisibility(View.GONE);
                }

                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore any previous scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored through post so it runs after layout, once the
                        // scroll view knows its content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Remove UI elements if there is no content to show
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Show progress; get metadata or show data if available
            final AudioItem item = pendingItem;
            // Streams use the stats task, unless the URL is already known to fail. Files use a tag
            // reader, on an asset descriptor or a plain path.
            if (item != null) {
                // Live streams have stats instead of tags, so they take a different fetch and a
                // different result method.
                if (item.trackType.isLiveStream()) {
                    // Live stream: fetch the stream status if it is new
                    if (hasNewStatus(item.uri)) {
                        // Reassigned so pendingItem stays set and saveable while the task runs.
                        pendingItem = item;

                        // Build a track info listener for stream metadata
                        IcecastStatsTask.Listener listener = new IcecastStatsTask.Listener() {
                            // The result goes to showTrackInfo, which posts the dialog work to the
                            // main thread.
                            @Override
                            public void onLoaded(IcecastStats stats) {
                                // If we still have a reference to the item, show the track info
                                if (item != null) {
                                    Audio229328.this.showTrackInfo(item, stats);
                                }
                            }

                            // Error codes -1 and -3 record the URL so hasNewStatus skips it next
                            // time. Other codes leave lastStatusHtml unchanged, so the next
                            // request tries the network again.
                            @Override
                            public void onError(String url, int code) {
                                // A stream with no readable status page is not asked again
                                if (code == -1 || code == -3) {
                                    lastStatusHtml = url;
                                }
                            }
                        };
                        // Pass off to the IcecastStatsTask with the specified URL
                        IcecastStatsTask statsTask = new IcecastStatsTask(listener);
                        // Kept so the progress dialog's cancel and onDestroy can cancel it.
                        metadataTask = statsTask;
                        statsTask.execute(item.uri);
                    } else {
                        // If we still have a reference to the item, show the track info
                        if (item != null) {
                            // A URL already known to fail goes straight to the dialog with empty
                            // stats, so only the title and description show.
                            Audio229328.this.showTrackInfo(item, IcecastStats.empty());
                        }
                    }
                } else {
                    // Build a track info listener for file metadata
                    TrackInfoListener listener = new TrackInfoListener() {

                        // Clears the task and item, closes the progress dialog and fills the
                        // fields from the tags. A null info leaves artist, album and year empty,
                        // which hides those sections.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Handle post execution actions, then show the file's tags
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Stash reference to item whose info is getting shown (in case of screen rotation)
                    pendingItem = item;
                    // Assets are opened through the asset manager as a file descriptor. Other
                    // items are read by path or URI.
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        metadataTask = task;
                        try {
                            // If the item is an asset, show the metadata
                            String fileName = item.uri;
                            String folderName = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3". playlist is assumed non-null here.
                            String assetName = folderName != null && !"".equals(folderName) ?
                                    folderName + "/" + fileName :
                                    fileName;
                            // openFd throws IOException when the asset is missing, and also for an
                            // asset stored compressed.
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Handle post execution actions
                            metadataTask = null;
                            // If the asset cannot be opened, the dialog still appears with the
                            // title and description. A null stats value takes showTrackInfo's
                            // branch without stream data.
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio229328.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (item != null) {
                                            Audio229328.this.showTrackInfo(
                                                    item,
                                                    null);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Item is not an asset, so get the metadata from the file directly
                        FileMetadataTask task = new FileMetadataTask(listener);
                        // Stored for cancelling, in the same way as the asset branch.
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Handle post execution actions (no item to show)
                if (handler != null) {
                    // With no pending item there is nothing to fetch, so only the progress dialog
                    // is closed, through a post.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio229328.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen, request code 50. The stored request is
     * retried only when access was granted and both stored values are set, and the retry still
     * checks storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This gets called when the Settings activity returns (WRITE_SETTINGS permission request)
        if (requestCode == 50) {
            // Check if we have write settings permission (for setting ringtone, etc.)
            if (canWriteSettings()) {
                // Both values are needed. Cancelling the dialog or pressing its cancel button has
                // already set them to -1.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                // Reset the pending request code
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // CONTEXT MENU AND STREAM ACTION HELPERS /////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device
        // without telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony for the ringtone type. If every check passes, it starts
     * SetRingtoneService with the item, the folder and the type. Each failed check shows its own
     * toast.
     */
    private void setRingtone(int itemIndex, int type) {
        // Storage is checked before anything else, so even a bad index reports the storage message
        // when storage is missing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null and the "could not get selected item" toast.
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        // Live streams cannot be used as sounds
                        String dialogString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, dialogString, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Disallow ringtone on Wifi-only devices
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            // The folder lets the service find the file the same way
                            // onPrepareDialog builds asset paths.
                            i.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage unavailable; display message
            String dialogString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, dialogString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are mapped. Any other value throws, so
     * callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds "listening to" text such as: title (artist, album, year) followed by the URI for
     * remote items. Missing parts are left out, with no stray commas. A blank title falls back to
     * the bare URI, and extra details are then skipped. An item with neither gives "".
     */
    private String buildShareText(AudioItem item) {
        // Result text before wrapping. Example: title "Song", artist "A", no album and year "2000"
        // give "Song (A, 2000)". A remote item with URI u then gives "Song (A, 2000) u". The
        // returned text wraps this in listening_to.
        String result = "";
        if (item != null) {
            result = item.title;
            // A missing title also skips artist, album and year, so the bare URI is not followed
            // by a parenthesis.
            if (result == null || result.length() == 0) {
                result = item.uri == null || item.uri.length() == 0 ?
                        "" :
                        item.uri;
            } else {
                String part1 = item.artist;
                String part2 = item.album;
                String part3 = item.year;
                boolean willAppend1 = part1 != null && part1.length() > 0;
                boolean willAppend2 = part2 != null && part2.length() > 0;
                boolean willAppend3 = part3 != null && part3.length() > 0;
                // The nested branches put ", " only between parts that are present. For example,
                // album alone gives "(Album)" and artist with year gives "(A, 2000)".
                if (willAppend1 || willAppend2 || willAppend3) {
                    result += " (";
                    if (willAppend1) {
                        result += part1;
                        if (willAppend2) {
                            result += ", " + part2;
                        }
                        if (willAppend3) {
                            result += ", " + part3;
                        }
                    } else if (willAppend2) {
                        result += part2;
                        if (willAppend3) {
                            result += ", " + part3;
                        }
                    } else if (willAppend3) {
                        result += part3;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        // Callers treat "" as the signal to fall back to the station name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }


    // CLICK LISTENER /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Play sends the current index, or 0 without a playlist, and hands the service this
        // playlist. Pause and stop only send their actions. Prev and next drive the service only
        // when it plays this list; otherwise they move the local selection and redraw. Shuffle
        // toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, each step with a toast.
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                // Play
                if (audioService != null) {
                    // Handing over the playlist on every press makes the service switch to this
                    // list even if it was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A current index of -1, meaning nothing is selected, is passed to the service
                    // as it is.
                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (resId == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (resId == R.id.prev) {
                // Skip back
                if (isPlayingThisPlaylist()) {
                    // Skipping happens in the service while this list plays. Otherwise only the
                    // highlighted row moves, and no playback starts.
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Move current track back when not playing
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                // Skip forward
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Advance current track when not playing
                    if (playlist != null) {
                        // MANUAL marks the move as user-driven, as opposed to an automatic advance
                        // at the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Shuffle
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    // The current mode is read from preferences, so the toggle follows the stored
                    // mode rather than the playlist field.
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (resId == R.id.indicator_repeat) {
                // Repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: a stored OFF becomes ONE_TRACK with the "repeating current song" toast,
                // and the third press returns to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // PROGRESS DIALOG ////////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // Attaches the spinner layout as the refresh item's action view. Without the item it only
        // raises startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the item
        // exists. The flag is also saved across recreation.
        if (refreshMenuItem != null){
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Cleared once the spinner is attached, so a later menu rebuild does not attach it
            // again.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag too, so a later menu creation does not restart a spinner that has already
     * been stopped.
     */
    private void stopRefreshAnimation(){
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /***************************************************************************
     * Member variables
     **************************************************************************/
    int stationId = -1;

    /**
     * This activity's playlist. A manager load or expansion replaces it, and onServiceConnected
     * can swap in the service's instance when the two match.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected. It is cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Cleared by cacheConnection when the cache service disconnects.
     */
    private AudioCacheLoader loadTask;

    /**
     * View caches: seekBar is looked up again in setupSeekBar, and titleView is nulled in onStop
     * and playTrack to force a new lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True for a dynamic playlist. It gates saving, reloading on restart and the spinner logic.
     */
    private boolean playlistExpandable;
    /**
     * Read by bindAdapter and onServiceConnected; when set, whichever runs with both a playlist
     * and a service starts track 0 and clears it.
     */
    private boolean pendingPlaybackSync;

    /**
     * The refresh item kept from onCreateOptionsMenu. It is null when the item was removed or the
     * menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * The info dialog's content view, inflated in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Set when a spinner is wanted but there is no menu item to attach it to yet.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item belongs in the menu. It is true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * The fetch that is currently running, kept so it can be cancelled.
     */
    MetadataTask metadataTask;
    /**
     * volatile, so a write made on another thread is seen by the next read on the UI thread.
     */
    volatile String lastStatusHtml;

    /**
     * The last text put in the title line. It is saved in the bundle and compared against "no
     * track" when playback stops.
     */
    private String statusText;

    /***************************************************************************
     * Dialog constants and object references
     **************************************************************************/
    private static final int DIALOG_GETTING_TRACK_INFO = 3;  // Getting track info dialog (indeterminate progress)
    /**
     * Dialog ids used with showDialog and removeDialog. onCreateDialog and onPrepareDialog switch
     * on them, so the two values must differ.
     */
    private static final int DIALOG_TRACK_INFO = 2;  // Track info dialog (track ID, artist, etc.)

    /***************************************************************************
     * Android services and receivers
     **************************************************************************/
    private AudioServiceReceiver audioReceiver;
    /**
     * Created in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /***************************************************************************
     * Cache support
     **************************************************************************/
    private boolean cacheBound;
    /**
     * The running cache sync, which onStop cancels.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when cacheConnection connects. Every cache action checks for null and falls back to an
     * intent or does nothing.
     */
    private AudioCacheService cacheService;

    /***************************************************************************
     * Handler instance for posting pending work on the UI thread
     **************************************************************************/
    private final Handler handler = new Handler();

    /***************************************************************************
     * Other member constants and values
     **************************************************************************/
    private Toast toast = null;

    /**
     * Replaced in onStart by the player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound is true once connected. serviceBinding is true from bindService until onStop,
     * which unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * These switches gate the context menu entries and the share action. All of them are fixed at
     * true in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility applied by the blinker's next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Carries the current selection of the service playlist over to a newly loaded playlist
     * and hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves a newly loaded playlist into the service while keeping the service's selection. If
        // the service holds a playlist that is neither equal to the old list nor the same as the
        // new one, it returns early and leaves the service alone. Otherwise, when the service's
        // selection is -1 or no longer points at the item it plays, that item is looked up in the
        // new list, by reference first and then by URI. The new list takes the service's playback
        // state and is then handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An equal list needs no selection carried over; it only takes the playback state
                // further down.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentSelectionIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays URI u, but index 3 of its list now holds another
                    // item. indexOfUri(u) returns 5 in the new list, so 5 is selected.
                    if (currentSelectionIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentSelectionIndex), audioService.getCurrentItem())) {
                        // The service current selection is invalid or has been replaced,
                        // so we try to set the new selection to the last played item.
                        AudioItem lastPlayed = audioService.getCurrentItem();
                        if (lastPlayed != null) {
                            // Try getting by object reference first
                            int foundIndex = newPlaylist.indexOf(lastPlayed);
                            // A reference miss is expected for a freshly loaded list, whose items
                            // are new objects, so the URI lookup is the usual match.
                            if (foundIndex == -1) {
                                // It might be a different instance, but it
                                // can still match by URI
                                foundIndex = newPlaylist.indexOfUri(lastPlayed.uri);
                            }
                            currentSelectionIndex = foundIndex;
                        } else {
                            currentSelectionIndex = -1;
                        }
                    }
                    // Set the selection for the new playlist
                    if (newPlaylist.isValidIndex(currentSelectionIndex)) {
                        // An index of -1, or one the new list rejects, leaves its selection
                        // unchanged.
                        newPlaylist.setCurrentIndex(currentSelectionIndex);
                    }
                }
                // Set the current service playback state on the loaded playlist
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, in which case it simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /***************************************************************************
     * Nested receiver for playlist manager service operation
     **************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches the manager's broadcasts. A load or expansion replaces the playlist,
         * re-applies the stored modes, syncs the service and rebinds the list. NOT_LOADED triggers
         * an expansion, and an ERROR during expansion stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles a finished load. Any exception thrown here would propagate into the
            // broadcast delivery.
            if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Used to determine whether to reset the service playlist
                boolean playlistEqualsServiceList = audioService != null ?
                        audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true :
                        false;

                // The modes are read from preferences before the list is replaced, so the user's
                // choices override whatever the file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode shuffleMode = getShuffleMode();
                // Get playlist when it is loaded
                Playlist savedPlaylist = Audio229328_PlaylistManager.getPlaylist();
                // A null result leaves the current playlist and list untouched.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Let the recycler view know it's had a change in content
                    bindAdapter();
                    // The indicators are refreshed because the modes may differ from those of the
                    // list that was shown before.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save playlist
                    savePlaylist();
                    // Reset service playlist reference, if necessary
                    if (playlistEqualsServiceList) {
                        // Only reached when playlistEqualsServiceList is true, which requires a
                        // connected service. It was computed before the field was replaced, so it
                        // compares the service against the old list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar is set up again because isPlayingThisPlaylist may change with
                    // the new instance.
                    setupSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager reports no usable saved list, one is built by expansion.
                expandPlaylist();

            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Used to determine whether to reset the service playlist
                boolean playlistEqualsServiceList = audioService != null ?
                        audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true :
                        false;

                // Same steps as a load, except that no save is requested here, because
                // expandPlaylist asked the manager to save after expanding.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode shuffleMode = getShuffleMode();
                // Get playlist when it is expanded
                Playlist savedPlaylist = Audio229328_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Let the recycler view know it's had a change in content
                    bindAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Reset service playlist reference, if necessary
                    if (playlistEqualsServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();

            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the extra holds no PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /***************************************************************************
     * Nested receiver for SetRingtoneService work
     **************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the RINGTONE_SET and ERROR actions from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR".equals(action)) {


            }
        }
    }

    /***************************************************************************
     * Nested receiver for AudioService work
     **************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every player broadcast unless the service plays this activity's playlist. State
         * changes update the title, the buttons, the time display and the seek bar, and then
         * redraw the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(action)) {
                    // Handle player state change
                    String state = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");
                    intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state, so the service must send a
                    // PlaybackState name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState){
                        // While preparing, the pause button shows and the time reads a steady
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                // Show a steady time display
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before it is reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                // Show a steady time display
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset track info on full stop
                            if (Audio229328.this.statusText != null && !Audio229328.this.statusText.equals(
                                    getString(R.string.no_track))) {
                                // A real title is cleared on a full stop, while the "no track"
                                // text stays.
                                setTrackTitle("");
                            }
                            break;
                        // A paused player shows the play button and starts blinking the time
                        // display.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // setupSeekBar sets the new track's duration and starts the one-second
                        // updater.
                        case Playing:
                            setupSeekBar();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // The list is redrawn after every state change so each row shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update current playback position
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION", 0);
                        // Positions arrive in the same unit as the seek bar maximum, which comes
                        // from getDuration.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update status text (when loading or if an error occurs)
                    String statusText = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". When the player is stopped and a real title
                    // is showing, new text is blanked instead.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio229328.this.statusText != null &&
                            !Audio229328.this.statusText.equals(
                                    getString(R.string.no_track))) {
                        // Hide status if stopped and has current item
                        statusText = "";
                    }
                    // Goes through setTrackTitle so statusText is saved as well.
                    setTrackTitle(statusText);
                } else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here
                } else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title line until the next status text.
                    String message = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /***************************************************************************
     * Nested receiver for AudioCacheService work
     **************************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the cache service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /***************************************************************************
     * Nested runnable for controlling the blinking of the time display
     **************************************************************************/
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        // Flips the current-time view between visible and invisible, so each tick applies the
        // state blinkVisible held before the flip. Paused states start it, and the preparing,
        // stopped and playing states stop it and force the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Same as plain negation: false becomes true and true becomes false.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /***************************************************************************
     * Nested runnable for controlling progress of the seekbar
     **************************************************************************/
    private Runnable progressUpdater = new Runnable(){
        // Updates the bar and time from the service and posts itself again every 1000 ms while the
        // service is playing. The chain ends when playback is not active, when audioService is
        // null or when seekBar is null, as it is after onStop.
        @Override
        public void run() {
            if (audioService != null){
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar receives it as is, while the
                    // time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /***************************************************************************
     * Service connection for player service
     **************************************************************************/
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service and the bound flag and prepares the seek bar. It then reconciles the
        // playlists: if the service holds a non-empty list that isSameAs this one, this activity
        // adopts the service's instance so both share selection and state; otherwise the service
        // gets this list. A pending sync then starts track 0, and the mode indicators are
        // refreshed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes through the binder's serviceRef. A binder that is not a
            // ServiceBinder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // A paused service starts the blinker right away, before any state broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Handle case where playlist manager service wins race to expand playlist first
                Playlist servicePlaylist = audioService != null ?
                        audioService.getPlaylist() : null;
                // An empty or missing service list means the service has nothing useful, so this
                // activity's list is handed over instead.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0){
                    // Update playlist and track index if needed
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps both sides pointing at one object,
                        // so selection changes are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Always make sure service has the loaded playlist if it's empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // Start playback if user already selected a playlist item from the adapter view
                if (pendingPlaybackSync) {
                    // Runs only with both the playlist and the service present, which is the case
                    // bindAdapter waits for.
                    playTrack(0);
                    pendingPlaybackSync = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /***************************************************************************
     * Service connection for cache service
     **************************************************************************/
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service from the binder's serviceRef and passes it this activity's
        // cache file name.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.setPendingItem("Audio229328_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // loadTask is also dropped, together with the bound flag.
            cacheBound = false;
            loadTask = null;
        }

    };

    /**
     * A background pass that reconciles the cache service's record for each item with the network
     * and the player. A downloaded flag is cleared unless Wi-Fi is available and the file exists.
     * Queued items restart when mobile data is up. PLAYING or STREAMING records of items not
     * currently played become STOPPED, and the current item's record follows the player. It
     * returns whether anything changed, so onPostExecute can redraw. owner must be set before
     * execute, because every field access goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229328 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Only do the task if all relevant objects exist
            if (owner.playlist != null && owner.cacheService != null) {
                // Network state is read once per run, so every item in the pass is judged against
                // the same snapshot.
                boolean wifiAvailable = NetworkUtil.isWifiAvailable();
                boolean mobileAvailable = NetworkUtil.isMobileAvailable();
                if (owner.audioService != null) {
                    // Audio service available, so check current status
                    boolean samePlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and no row here is treated as current.
                    AudioItem currentItem = samePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The count is read once. Each iteration checks isCancelled so that onStop's
                    // cancel ends the loop early.
                    int count = owner.playlist.getCount();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem selectedItem = owner.playlist.getItem(i);
                        if (selectedItem != null) {
                            boolean current = selectedItem.matches(currentItem);
                            String key = selectedItem.uri;
                            // Check the cached state of this item
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // Example: a downloaded record with Wi-Fi off is cleared even
                                // though the file exists. With Wi-Fi on and the file missing, it
                                // is cleared too. Only Wi-Fi on with the file present keeps the
                                // flag.
                                if (cacheItem.downloaded && !(wifiAvailable && hasCachedFile(key))) {
                                    // Reset the downloaded flag
                                    owner.cacheService.setDownloaded(key, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Restart any queued cache items
                                if (mobileAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // A queued item is restarted only if it could have been queued
                                    // in the first place: cacheable and not a live stream.
                                    if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                        owner.cacheService.download(selectedItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Items that are not being played should not be active
                                    if (!samePlaylist || !current) {
                                        // A record left PLAYING or STREAMING from an earlier
                                        // session is reset, so the list does not show two rows as
                                        // active.
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (samePlaylist && current) {
                                // Update the current item cache state to match player state
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are checked.
                    int count = owner.playlist.getCount();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem selectedItem = owner.playlist.getItem(i);
                        if (selectedItem != null) {
                            String key = selectedItem.uri;
                            // Reset the downloaded flag when needed
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.downloaded && !(wifiAvailable && hasCachedFile(key))) {
                                    owner.cacheService.setDownloaded(key, false);
                                    updated = true;
                                }
                            }
                        }

                    }
                }
            }
            // The result is boxed so it can travel through AsyncTask's Object result.
            return new Boolean(updated);
        }

        /**
         * False without a cache service or for a null or empty URL. Otherwise the answer is
         * whether the file at the service's cache path exists on disk.
         */
        private boolean hasCachedFile(String audioUrl){
            boolean result = false;
            if (owner.cacheService != null){
                if (audioUrl != null && audioUrl.length() > 0){
                    String cachedPath = owner.cacheService.getPath(audioUrl);
                    // new File throws NullPointerException if getPath returns null.
                    File cachedFile = new File(cachedPath);
                    result = cachedFile.exists();
                }
            }
            return result;
        }

        /**
         * Redraws the list only when the pass changed a record and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Unboxing assumes a non-null result, and every path through doInBackground returns a
            // Boolean.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                // Refresh the list
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /***************************************************************************
     * Miscellaneous utility methods
     **************************************************************************/

    private void setupSeekBar() {
        // The seek bar is looked up on every call. It is enabled only while the service plays this
        // list: its maximum becomes the duration, the position and times come from the service
        // with -1 shown as 0:00, and the one-second updater starts while playing. Otherwise the
        // bar is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null){
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0 and no times are written.
                if (audioService.hasTrack()) {
                    // A track is known, so show its progress
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, which is why playTrack and
                    // onStop clear that field.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progressval = audioService.getPosition();
                    if (progressval != -1) {
                        // Player service is playing a track
                        seekBar.setProgress(progressval);
                        setCurrentTime(TimeFormat.format(progressval));
                    } else {
                        // No position available
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        // Duration has been determined
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        // Duration has not yet been determined
                        setTotalTime("0:00");
                    }
                    // Only start progress timer if service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. It seeks only when the change came
                // from the user, and checks again at drag time whether this list is still the one
                // playing.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // fromUser filters out the updates this class makes itself through
                                // setProgress.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                // Called inside the playing branch, so audioService is known to be non-null here.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps its last progress and does not respond to the user.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the cached list, passing the maximum age in milliseconds. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationDuration) {
        Intent i = new Intent(
                "com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.LOAD",
                null,
                this,
                Audio229328_PlaylistManager.class);
        // The file name is shared with savePlaylist and expandPlaylist, so all three work on one
        // cache file.
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229328_playlist.json");
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDuration);
        startService(i);
    }

    /**
     * Places this playlist in the manager's static slot, then sends SAVE with the shared file
     * name. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist(){
        Intent i = new Intent(
                "com.nortetec.Goyang.Dangdut.Hot.Audio229328.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229328_PlaylistManager.class);
        i.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229328_playlist.json");
        // The static handoff happens before startService, so the service sees the playlist when it
        // handles SAVE.
        Audio229328_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service plays this list; any
     * other case shows play. For example, while another list plays, this screen shows the play
     * button.
     */
    private void updatePlayButtons(boolean isPlaying){
        // isPlayingThisPlaylist is evaluated only when isPlaying is true.
        boolean playingThisPlaylist = isPlaying ?
                isPlayingThisPlaylist() : false;
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. Any other mode restores the shuffle
     * icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon tinted active. OFF uses the repeat icon tinted inactive,
     * and ALL_TRACKS the repeat icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so the active tint is
                    // what ends up shown.
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is created lazily and reused, so a new message replaces the text of a toast still
     * on screen instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it, and does nothing if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached like the total time view. The blinker and state changes also toggle this view's
     * visibility.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is saved in the bundle even when no
     * title view exists.
     */
    private void setTrackTitle(String message) {
        this.statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

}
