package com.nortetec.Goyang.Dangdut.Hot;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio229331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstRun = true;
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private int toolbarBackgroundColor;
    int themeColor = -1;

    /**
     * Hands a freshly loaded playlist to the bound service without disturbing another playlist
     * that is playing. If the service plays a different playlist, nothing is changed. If it plays
     * another copy of the same list, the current track index is carried into the new copy before
     * the swap. Does nothing when the service is unbound or the playlist is null.
     */
    private static void applyPlaylistToService(Audio229331 audio229331, Playlist playlist) {
        if (audio229331.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio229331.audioService.getPlaylist();
            int index;
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this activity's own playlist object, the index is
                // shared and needs no syncing. Only the player state is copied.
                if (!servicePlaylist.isEqualTo(audio229331.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first by item and then by URI. If neither finds it, the index stays -1
                    // and the new list's index is left untouched.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio229331.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio229331.audioService.getCurrentItem();
                        index = currentItem != null ? playlist.indexOf(currentItem) : -1;
                        if (index == -1 && currentItem != null) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the saved player state reflects
                // what the service is actually doing.
                playlist.playbackState = audio229331.audioService.getState();
            }
            audio229331.audioService.setPlaylist(playlist);
            // A new playlist starts its next track from the beginning, not from an earlier
            // track's position.
            audio229331.audioService.startPosition = 0;
        }
    }

    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    private Playlist playlist;
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private String statusText;
    private SeekBar seekBar;
    private CacheRefreshTask cacheTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastTrackInfoHtml;
    AudioItem pendingTrack;
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    MetadataTask trackInfoTask;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private Toast toast = null;
    private boolean pendingPlaylistRestore;
    private AudioCacheLoader cacheLoader;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    private final Handler handler;
    private int displayRotation = -1;
    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    private boolean blinkState = false;

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229331_activity_title);
    }

    public Audio229331() {
        this.handler = new Handler();

        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackControls();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist takes the activity's list. If the
                    // service already plays the same list, the activity adopts the service's
                    // object instead, so both share one current index and one state. The adapter
                    // is re-pointed so the rows reflect the shared object.
                    if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A requested restore plays the first track once the service is available,
                    // then clears the request so it runs only once.
                    if (pendingPlaylistRestore) {
                        playTrackAt(0);
                        pendingPlaylistRestore = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio229331.this.serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.setPendingItem("Audio229331_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                cacheLoader = null;
            }
        };

        // Toggles the current time label so that it blinks while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (Audio229331.this.currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        // Reads the position once a second. A position of -1 shows "0:00". The loop ends as soon
        // as playback stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio229331_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // The controls area is removed if inflation produced nothing.
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        this.playlistRecycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getDefaultStationId(this);
        }
        final boolean shouldRestoreTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            shouldRestoreTrackInfo = this.showingTrackInfo || this.pendingTrack != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            shouldRestoreTrackInfo = false;
        }
        this.pendingPlaylistRestore = false;
        // If the playlist manager is already loading or expanding, no second request is started.
        // The result arrives through PlaylistManagerReceiver. Only the spinner state is restored
        // here.
        if (!Audio229331_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229331_track_types, R.array.Audio229331_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored track-info dialog forces maxAge 0, so the saved list is reloaded at
                // any age. Otherwise a saved copy up to 86400000 ms (24 h) old is accepted.
                long maxAge = (this.showingTrackInfo || shouldRestoreTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays on the main
                // thread, so the adapter can be filled straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio229331/playlist_710808_574534_229331";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio229331_track_files, R.array.Audio229331_track_titles, R.array.Audio229331_track_descriptions, R.array.Audio229331_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.playMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a recreation the expandable flag came from the bundle. Only a cold start has
            // to compute it again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229331_track_types, R.array.Audio229331_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio229331_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen
        // is shown.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            this.displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    private void applyColorTheme(int color) {
        int textColor;
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId));
            } else {
                textColor = this.toolbarColor;
            }
        } else {
            textColor = color;
        }
        this.toolbarColor = textColor;
        this.accentColor = this.toolbarColor;
        int themeResId2 = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId2), this.toolbarColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.toolbarColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.toolbarColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarBackgroundColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyColorTheme(textColor);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so repeated
        // onStart calls do not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The PLAYER_TYPE extra is fixed at 0 here, whatever playerType was just read from
            // preferences.
            Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this, this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerAppReceiver(this, this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerAppReceiver(this, this.playlistManagerReceiver, intentFilter3);
            }
        }

        updatePlaybackControls();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio229331_PlaylistManager.getStatus(this);
            // On return to the activity, an expanded list is expanded again and a saved list is
            // reloaded if it is under 24 h old. Any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save only when the manager is not already saving or expanding, so an expansion in
        // progress is not overwritten by a stale list.
        if (this.playlistExpandable && !Audio229331_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A binding that is made or still pending is undone. Both flags are reset so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these cached views makes updatePlaybackControls look them up again. A null
        // trackTitleView also lets it reload the now-playing title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the track whose info was being fetched lets onCreate reopen the lookup after
        // recreation. This is what makes shouldRestoreTrackInfo true.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        // Saved even when null, so the freshness check in isNewTrackInfo survives recreation.
        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229331_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio229331/playlist_710808_574534_229331";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio229331_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229331_track_files);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229331_track_titles);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229331_track_descriptions);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229331_track_types);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229331_playlist.json");
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (this.playlistRecycler != null) {
            if (this.playlistRecycler.getAdapter() == null) {
                this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio229331));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the scroll position saved by savePlaybackState under listIndex,
                // defaulting to the top.
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // On a pending restore, playback starts only when the service is stopped, or paused on
            // a different list. A paused copy of this same list is left to resume.
            if (this.pendingPlaylistRestore && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrackAt(0);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                this.pendingPlaylistRestore = false;
            }
        }
    }

    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the local current index even without a service. Playback starts only when the adapter
     * holds an item at index and the service is bound.
     */
    private void playTrackAt(int index) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next control refresh reads the new now-playing title.
            this.trackTitleView = null;
            // If the binding has dropped, the play intent doubles as the bind intent. The controls
            // then refresh from onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlayMode playMode, String message) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // The local list is reshuffled every time shuffle is switched on, not only on the
                // first switch.
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playMode = playMode;
            // The service's copy is reshuffled only when it does not already share the activity
            // list's order. This keeps both views in the same shuffled order.
            if (playMode == Playlist.PlayMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stored preferences win. valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant. The fallbacks below run only if no value could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode playMode = null;
        SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playMode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible. In that case 0 is stored so the list scrolls back
            // to the top.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A deferred spinner start is
        // applied here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null) {
            // SEQUENTIAL checks "off". Every other mode checks "on".
            MenuItem checkedShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedShuffleItem != null) {
                checkedShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i;
                switch (repeatMode) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedRepeatItem = subMenu2.findItem(i);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                // Returning false lets the superclass also see the shuffle and repeat items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            // Prefers the service's now-playing text plus a shareable URI. With no service track,
            // the local current item is used. If both are empty, the share text falls back to the
            // app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText.concat(" ");
                        }
                        shareText = shareText.concat(currentItem.uri);
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getStationName(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        // The menu item id carries the track index, and the group id selects the action. An id of
        // -1 is not one of these rows and goes to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getStationName(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            this.pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Live streams and non-downloadable items are never downloaded. Without a
                        // bound cache service, the download goes out as a service intent with
                        // AUTOPLAY true.
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
                                intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Same as the download above, but with no autoplay.
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Other rows are ignored.
                    if (this.audioService != null && this.playlist != null && isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Restarting the playing track seeks the service to 0. For any other
                        // track, only its cached resume position is reset, and only if the cache
                        // service is bound.
                        if (isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The action and the track are stored so the permission callbacks, which arrive later,
        // know what to apply. Every exit path resets both to -1.
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A non-zero result means the permission is not granted (PERMISSION_GRANTED is 0).
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive button continues to the system request, and it
                            // uses the stored action code as the request code.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio229331.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Menu groups map to ringtone types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
        // (alarm). These are the type values getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1:
                setTrackAsRingtone(trackIndex, 1);
                break;
            case 2:
                setTrackAsRingtone(trackIndex, 2);
                break;
            case 3:
                setTrackAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The grant is checked on the first result only. An empty result array counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.nortetec.Goyang.Dangdut.Hot"));
                        // Request code 50 is matched in onActivityResult, which retries the
                        // ringtone request once settings can be written.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * WRITE_SETTINGS is a runtime grant only from API 23 on. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean isCachedFileAvailable(String uri) {
        // A file counts as cached only if the cache service is bound, the URI is non-empty and the
        // file exists on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Called from the stats task's callback, so the UI work is posted to the main thread. Clearing
     * the task and pending track first stops the cancel listener from acting on a finished lookup.
     */
    void showTrackInfo(final AudioItem audioItem, final IcecastStats icecastStats) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Missing or empty stats show the track title alone. Otherwise the current
                    // song is appended after a blank line, and the server figures fill the stats
                    // section.
                    if (icecastStats == null || icecastStats == IcecastStats.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title;
                        String lineSeparator = System.getProperty("line.separator");
                        if (icecastStats.getTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(icecastStats.getTitle());
                            title = sb.toString();
                        } else {
                            title = audioItem.title;
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast = (icecastStats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(icecastStats.listeners), Integer.valueOf(icecastStats.listenerLimit)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(icecastStats.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(icecastStats.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(icecastStats.bitrate)});
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    private void showFileTrackInfo(AudioItem audioItem) {
        removeDialog(3);
        trackInfoTitle = (audioItem.title == null || audioItem.title.length() <= 0) ? getString(R.string.track_has_no_title) : audioItem.title;
        trackInfoShoutcast = null;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    private boolean isNewTrackInfo(String uri) {
        // Any non-null URI that differs from the last stored value counts as new.
        return uri != null && !uri.equals(this.lastTrackInfoHtml);
    }

    /**
     * The track info helpers' steps before the details dialog shows: the lookup's track is done
     * with, its task is over and the details start at the top.
     */
    void clearTrackInfo() {
        this.pendingTrack = null;
    }

    void prepareTrackInfoDisplay() {
        this.trackInfoTask = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Any button or a cancel clears showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and forgets the pending
                // track. Otherwise its callback would still open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, with its heading and divider, is hidden when its text is null or
            // empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. Calling scrollTo before the
                            // text is measured would not restore the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup. Live streams fetch server stats,
            // while files and assets read media info. With no pending track, the dialog closes on
            // the next loop pass with a toast.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // Stats are fetched only when the URI differs from lastTrackInfoHtml.
                    // Otherwise the info is shown at once with empty stats.
                    if (isNewTrackInfo(track.uri)) {
                        this.pendingTrack = track;
                        IcecastStatsTask.Listener statsTaskListener = new Audio229331TrackInfoItemCallback(this, track);
                        IcecastStatsTask statsTask = new IcecastStatsTask(statsTaskListener);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, IcecastStats.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoListener mediaInfoTaskListener = new Audio229331TrackInfoReadyListener(this, track);
                    if (track.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(mediaInfoTaskListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = this.playlist.folder;
                            // Assets live under the playlist folder. With folder "a/b" and uri
                            // "x.mp3", the path opened is "a/b/x.mp3". An empty folder uses the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e2) {
                            // An asset that cannot be opened still shows the basic track info
                            // instead of leaving the progress dialog open.
                            e2.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio229331ShowTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(mediaInfoTaskListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio229331TrackInfoErrorTask(this));
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The pending action resumes only if both stored values survived. A denial
                    // clears them.
                    if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                        requestRingtonePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                        break;
                    }
                } else {
                    this.pendingPermissionCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as phone-capable. Only phone type 0 (none) disables
        // the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type must be 1, 2 or 4, because getRingtoneTypeName throws on any other value. External
     * storage must be mounted, and live streams are refused.
     */
    private void setTrackAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String string;
        switch (type) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three ringtone types are valid. Any other value is a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return string;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present. For example,
     * title "Song" with artist "A" and album "B" gives "Song (A, B)". A shareable URI is appended
     * after a space. Without a title, the URI stands in alone. The result is wrapped in the
     * listening_to string; a null item, or one with neither title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                text = (audioItem.uri == null || audioItem.uri.length() <= 0) ? "" : audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(text);
                    sb.append(" (");
                    String string = sb.toString();
                    if (hasArtist) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(string);
                        sb2.append(artist);
                        String string2 = sb2.toString();
                        if (hasAlbum) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(string2);
                            sb3.append(", ");
                            sb3.append(album);
                            string2 = sb3.toString();
                        }
                        if (hasYear) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(string2);
                            sb4.append(", ");
                            sb4.append(year);
                            string2 = sb4.toString();
                        }
                        string = string2;
                    } else if (hasAlbum) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(string);
                        sb5.append(album);
                        String string3 = sb5.toString();
                        if (hasYear) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(string3);
                            sb6.append(", ");
                            sb6.append(year);
                            string3 = sb6.toString();
                        }
                        string = string3;
                    } else if (hasYear) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(string);
                        sb7.append(year);
                        string = sb7.toString();
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(string);
                    sb8.append(")");
                    text = sb8.toString();
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // With no local playlist, index 0 is requested.
                        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.playlistRecycler.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Each tap advances the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                    // then back to OFF.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * If the options menu is not built yet, the request is remembered. onCreateOptionsMenu then
     * starts the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled only while the service plays this list. Otherwise the method returns
     * early, so the play/pause buttons are not updated either.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second progress loop. progressUpdater reposts itself
                    // only while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on the active list. Programmatic progress
                    // updates are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.LOAD", null, this, Audio229331_PlaylistManager.class);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229331_playlist.json");
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.action.SAVE", null, this, Audio229331_PlaylistManager.class);
        intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229331_playlist.json");
        Audio229331_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's list. In every other case the
        // play button shows.
        boolean showPause = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayMode playMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // One toast is reused, so quick successive messages replace each other instead of
                // queuing.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the list on screen is the one the service
            // is playing. Otherwise another activity's playback would drive these controls.
            if (Audio229331.this.isPlaylistActive()) {
                if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");
                    intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio229331.this.audioService != null) {
                                Audio229331.this.setTrackTitle(Audio229331.this.audioService.getNowPlayingText());
                            }
                            Audio229331.this.updatePlayPauseButtons(true);
                            if (Audio229331.this.blinkTimer != null && Audio229331.this.currentTimeView != null) {
                                Audio229331.this.blinkTimer.stop();
                                Audio229331.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio229331.this.seekBar != null) {
                                Audio229331.this.seekBar.setProgress(0);
                            }
                            Audio229331.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again here.
                            if (Audio229331.this.seekBar == null) {
                                Audio229331.this.seekBar = (SeekBar) Audio229331.this.findViewById(R.id.seekbar);
                            }
                            if (Audio229331.this.seekBar != null) {
                                Audio229331.this.seekBar.setProgress(0);
                            }
                            Audio229331.this.setCurrentTimeText("0:00");
                            Audio229331.this.updatePlayPauseButtons(false);
                            if (Audio229331.this.blinkTimer != null && Audio229331.this.currentTimeView != null) {
                                Audio229331.this.blinkTimer.stop();
                                Audio229331.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A no-track message is kept. Any other title is cleared when playback
                            // stops.
                            if (Audio229331.this.statusText != null && !Audio229331.this.statusText.equals(Audio229331.this.getString(R.string.no_track))) {
                                Audio229331.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio229331.this.updatePlaybackControls();
                            Audio229331.this.updatePlayPauseButtons(true);
                            if (Audio229331.this.blinkTimer != null && Audio229331.this.currentTimeView != null) {
                                Audio229331.this.blinkTimer.stop();
                                Audio229331.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio229331.this.updatePlayPauseButtons(false);
                            if (Audio229331.this.blinkTimer != null) {
                                Audio229331.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio229331.this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio229331.this.seekBar != null) {
                        int position = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION", 0);
                        Audio229331.this.seekBar.setProgress(position);
                        Audio229331.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    return;
                }
                if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT");
                    // Chooses the title from three cases. Empty text shows the no-track string. If
                    // the service is stopped and the status is anything other than no-track, the
                    // title is blanked, matching the Stopped handling above. In every other case
                    // the broadcast text is shown.
                    Audio229331.this.setTrackTitle((nowPlayingText == null || nowPlayingText.length() == 0) ? Audio229331.this.getString(R.string.no_track) : Audio229331.this.audioService != null && Audio229331.this.audioService.getState() == AudioService.PlaybackState.Stopped && (Audio229331.this.statusText != null && !Audio229331.this.statusText.equals(Audio229331.this.getString(R.string.no_track))) ? "" : nowPlayingText);
                    return;
                }
                // TRACK_CHANGED is accepted by the filter but gets no handling here. Only ERROR
                // with a message updates the title.
                if (!"com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED".equals(action) && "com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio229331.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService;
            String status;
            String action = intent.getAction();
            if ("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced. It is true when the service
                // is bound and either has no playlist or holds the same playlist the activity
                // showed until now. Only then is the newly loaded list pushed to the service
                // below.
                assignToService = !(Audio229331.this.audioService == null || Audio229331.this.audioService.getPlaylist() != null && !Audio229331.this.audioService.getPlaylist().isSameAs(Audio229331.this.playlist));
                Playlist.RepeatMode repeatMode = Audio229331.this.getRepeatMode();
                Playlist.PlayMode playMode = Audio229331.this.getShuffleMode();
                Playlist currentPlaylist = Audio229331_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio229331.this.playlist = currentPlaylist;
                    Audio229331.this.playlist.repeatMode = repeatMode;
                    Audio229331.this.playlist.playMode = playMode;
                    applyPlaylistToService(Audio229331.this, Audio229331.this.playlist);
                    Audio229331.this.refreshPlaylistAdapter();
                    Audio229331.this.updateShuffleIndicator(Audio229331.this.getShuffleMode());
                    Audio229331.this.updateRepeatIndicator(Audio229331.this.getRepeatMode());
                    Audio229331.this.savePlaylist();
                    if (assignToService) {
                        Audio229331.this.audioService.setPlaylist(Audio229331.this.playlist);
                        Audio229331.this.audioService.startPosition = 0;
                    }
                    Audio229331.this.updatePlaybackControls();
                    if (Audio229331.this.audioService != null && Audio229331.this.isPlaylistActive() && Audio229331.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio229331.this.blinkTimer != null) {
                            Audio229331.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                Audio229331.this.expandPlaylist();
            } else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                assignToService = !(Audio229331.this.audioService == null || Audio229331.this.audioService.getPlaylist() != null && !Audio229331.this.audioService.getPlaylist().isSameAs(Audio229331.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio229331.this.getRepeatMode();
                Playlist.PlayMode playMode2 = Audio229331.this.getShuffleMode();
                Playlist currentPlaylist2 = Audio229331_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio229331.this.playlist = currentPlaylist2;
                    Audio229331.this.playlist.repeatMode = repeatMode2;
                    Audio229331.this.playlist.playMode = playMode2;
                    applyPlaylistToService(Audio229331.this, Audio229331.this.playlist);
                    Audio229331.this.refreshPlaylistAdapter();
                    Audio229331.this.updateShuffleIndicator(Audio229331.this.getShuffleMode());
                    Audio229331.this.updateRepeatIndicator(Audio229331.this.getRepeatMode());
                    if (assignToService) {
                        Audio229331.this.audioService.setPlaylist(Audio229331.this.playlist);
                        Audio229331.this.audioService.startPosition = 0;
                    }
                }
                Audio229331.this.stopRefreshAnimation();
            } else if (!"com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.nortetec.Goyang.Dangdut.Hot.Audio229331.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS")) != null) {
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        Audio229331.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread. It clears the cached flag
     * for files that are gone or without Wi-Fi, queues downloads on mobile data, and marks the
     * service's current item as playing, streaming or paused. The result reports whether anything
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio229331 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtil.isWifiAvailable();
                boolean autoDownloadEnabled = NetworkUtil.isMobileAvailable();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.getCount();
                    changed = false;
                    // Checks for cancellation on every item, so a cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached flag survives only if Wi-Fi is available and the file
                                // still exists on disk.
                                if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count2 = this.activity.playlist.getCount();
                    changed = false;
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String uri = item2.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && bool.booleanValue() && this.activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = this.activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
