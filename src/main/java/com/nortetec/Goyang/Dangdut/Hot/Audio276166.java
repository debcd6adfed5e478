/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService through direct calls and started intents. The playlist
 * is built in onCreate from resource arrays, or, when it is expandable, fetched through the
 * Audio276166_PlaylistManager service, which answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers three receivers, and
 * onStop undoes both and saves an expandable playlist. AudioServiceReceiver updates the seek bar,
 * title and buttons only while the service is playing this activity's playlist. Context-menu
 * actions set ringtones through a chain of permission requests, share tracks, manage cached
 * downloads and open track-info dialogs.
 */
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

import com.nortetec.Goyang.Dangdut.Hot.AudioService.PlaybackState;
import com.nortetec.Goyang.Dangdut.Hot.CacheItem.CacheState;
import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlayMode;
import com.nortetec.Goyang.Dangdut.Hot.Playlist.PlaylistSource;
import com.nortetec.Goyang.Dangdut.Hot.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and PlaylistAdapter calls back
 * into it through onItemSelected for taps and populateContextMenu for long presses.
 */
public class Audio276166 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	// Resolved lazily in onCreate
	int appSourceId = -1;

	// Permission request data
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	// Controls
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem is found. The flag is kept in
	 * the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set only for expandable
	 * playlists and is kept across recreation.
	 */
	private boolean needRefreshAction;

	// State information
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	/**
	 * A single Toast is reused, so quick taps on shuffle or repeat replace the text on screen
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;
	private int toolbarColor = 0xDFFFFFFF;
	/**
	 * Holds the toolbar's primary colour once onToolbarSwatchReady reports it. The same value is
	 * also painted onto the music controls background.
	 */
	private int toolbarSwatchColor;
	private int accentIconColor = 0xDFFFFFFF;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
    /**
     * Set before bindService and cleared in onStop. It stops onStart from binding a second time
     * before onServiceConnected has arrived. onStop also unbinds while only this flag is set,
     * because the connection is registered from the moment bindService is called.
     */
    private boolean bindingInProgress = false;

	/**
	 * These flags gate the context-menu entries and the share action. All of them start as true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The visibility the blink runnable applies on its next tick. It flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so work posted from task
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static boolean sessionStarted = true;
	private int rotation = -1;
	/**
	 * A single static checker is shared by all instances of the activity.
	 */
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

	// Track info dialog
	View trackInfoView;
	/**
	 * The scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream statistics built by setTrackInfoText. It stays empty for tracks that are
	 * not live streams.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. While it is non-null, the progress dialog 3
	 * belongs on screen. It is saved as a Parcelable so that a recreated activity shows the dialog
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared against an item URI in hasChangedHtml. In the code shown it is assigned only from
	 * the saved instance state.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog 2 is open. Its OK button and cancel handler clear it.
	 */
	boolean showingTrackInfo;

	// Service binding
	private boolean cacheBound;
	/**
	 * Kept after onStop and cleared only in onDestroy. Code that runs before a new connection
	 * arrives may therefore still use the previous reference.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheLoader cacheListener;
	/**
	 * The background reconciliation task. It is cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

    /**
     * Connection to AudioService. It either installs this playlist into a service that has none,
     * or adopts the service's own playlist object when both describe the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, and the service comes from its serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
            // A paused service makes the current time blink at once, without waiting for a
            // STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this playlist at position
				// 0 and does not start playing on its own.
				if (currentPlaylist == null || currentPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// When the service already holds the same list, its instance replaces the
					// local one. The adapter then shows the service's live current index and
					// playback state instead of a stale copy.
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// pendingPlayback is set to false in onCreate, so this branch plays track 0 only
				// if another path has set the flag.
				if (pendingPlayback) {
					playTrackAt(0);
					pendingPlayback = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService itself stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service. On connect it hands the service the name of the
	 * cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setPendingItem("Audio276166_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Whether playback of the first track waits for the service and the playlist to be ready.
	 */
	private boolean pendingPlayback;
	private boolean playlistExpandable;

	/**
	 * Each tick applies blinkVisible to the current-time view and then inverts it, so the view
	 * alternates between visible and invisible. stopBlinking forces it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles the cache service's per-item records with the playlist and the current playback,
	 * and returns a Boolean that says whether any record changed. The activity field must be set
	 * before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheRefreshTask extends AsyncTask {
		@Override
		protected void onCancelled() {
		}

		Audio276166 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Clear the downloaded flag of items whose cached file can't be confirmed
				boolean wifi = NetworkUtil.isWifiAvailable();
				boolean online = NetworkUtil.isMobileAvailable();
				if (activity.audioService != null) {
					// currentItem is used only together with playlistPlaying. When this playlist
					// isn't the one playing, the empty item keeps the later checks on the
					// not-playing path.
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.getCount();
					// The loop stops at the next item once the task is cancelled, for example by
					// onStop.
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean itemPlaying = item.matches(currentItem);
							if (activity.cacheService.hasItem(source)) {
								CacheItem cacheItem = activity.cacheService.getItem(source);
								// The downloaded flag is kept only when Wi-Fi is available, the
								// source is non-empty, and a file exists at the cache service's
								// path for that source. In every other case the flag is cleared
								// and the run is marked as changed.
								if (cacheItem.downloaded && !(wifi && (activity.cacheService != null && source != null && source.length() > 0 && new File(activity.cacheService.getPath(source)).exists()))) {
									activity.cacheService.setDownloaded(source, false);
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Resume queued downloads when online; stop items that are no longer playing
								if (online && (state == CacheState.QUEUED)) {
									// Queued items resume downloading only when mobile data is
									// reported available. Only cacheable items that are not live
									// streams are downloaded, with the same arguments the plain
									// download menu action uses.
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									// A PLAYING or STREAMING record left on an item that is no
									// longer the service's current track is set to STOPPED.
									if (!playlistPlaying || !itemPlaying) {
										activity.cacheService.setStatus(source, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record follows the service. Streaming, playing
							// and paused each map to their own state, and a stopped service leaves
							// the record unchanged.
							if (playlistPlaying && itemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(source, CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(source, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(source, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// We still need to do some reconciliation, but can't compare against current item, if any
					int size = activity.playlist.getCount();
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.cacheService.hasItem(source)) {
								CacheItem cacheItem = activity.cacheService.getItem(source);
								if (cacheItem.downloaded && !(wifi && (activity.cacheService != null && source != null && source.length() > 0 && new File(activity.cacheService.getPath(source)).exists()))) {
									activity.cacheService.setDownloaded(source, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result is boxed so that onPostExecute can unbox it.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				// Show the changed state in the list
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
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
		return getString(R.string.Audio276166_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276166_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own id in place instead of giving it the stub's
			// inflated id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up and wired only if the layout has it, so a layout without some
		// of the controls still works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is used without a null check here and in several methods, so the audio_main
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appSourceId == -1) {
			appSourceId = AppInfo.getDefaultStationId(this);
		}
        // Set initial state
		boolean showAgain = false;
		// showAgain becomes true when a track-info fetch was pending or the info dialog was open.
		// That forces a fresh playlist load with a maximum age of zero below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showAgain = true;
            }
			showAgain |= showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check for a stored Playlist. If not present, load from resources.
		pendingPlayback = false;
		// If the manager is already loading or expanding, no second request is sent. The activity
		// waits for that request's broadcast instead.
		if (!Audio276166_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276166_track_types, R.array.Audio276166_track_files);
			if (playlistExpandable) {
				// If the playlist is expandable, request loading it, and add the refresh menu item
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
				// accepted.
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || showAgain) {
					maxAgeMilliseconds = 0;
				}
				requestPlaylistLoad(maxAgeMilliseconds);
			} else {
				// if not, load it from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This is the same id that expandPlaylist gives its builder.
				builder.id = "Audio276166/playlist_710808_574534_276166";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this,
								R.array.Audio276166_track_files,
								R.array.Audio276166_track_titles,
								R.array.Audio276166_track_descriptions,
								R.array.Audio276166_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.playMode = getPlayMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation, the expandable and refresh flags were already restored from the
			// bundle. They are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276166_track_types, R.array.Audio276166_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Expansion already in progress shows the refresh spinner, or defers it until the menu
			// exists.
			if (Audio276166_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Passing -1 makes the colours come from the toolbar theme attribute.
		applyThemeColors(-1);
	}

	/**
	 * With color -1 the toolbar colour is resolved from the toolbar_theme attribute's active
	 * colour, and any other value is used as given. Play, pause, previous, next and the time and
	 * title texts take toolbarColor. Shuffle and repeat take the theme's inactive colour, which
	 * updateShuffleIndicator and updateRepeatIndicator later swap for toolbarColor when a mode is
	 * on.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			toolbarColor = color;
		}
		accentIconColor = toolbarColor;
		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}
		TextView ctView = (TextView)findViewById(R.id.time_current);
		if (ctView != null) {
			ctView.setTextColor(toolbarColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ttView = (TextView)findViewById(R.id.time_total);
		if (ttView != null) {
			ttView.setTextColor(toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
		// The music_controls background uses the Toolbar's primary color
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	private static String getEventKey() {
		// This always evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent serviceIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}
		// The UI is refreshed right away from whatever audioService still holds, and refreshed
		// again when onServiceConnected runs.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio276166_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio276166_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || bindingInProgress) {
			unbindService(playbackConnection);
			serviceBound = false;
            bindingInProgress = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these views makes refreshPlaybackUi and setTrackTitle look them up again. A
		// null trackTitleView also makes the next refresh rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

    /**
     * Asks the playlist manager service to expand the playlist and save it afterwards.
     */
	private void expandPlaylist() {
		Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276166_PlaylistManager.class);
		// Hand the playlist info to the playlist manager before starting the service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio276166/playlist_710808_574534_276166";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.playMode = getPlayMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio276166_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276166_track_files);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276166_track_titles);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276166_track_descriptions);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276166_track_types);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio276166_playlist.json");
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the RecyclerView's adapter.
     */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276166));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Handle pending playback
			if (pendingPlayback && (playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistPlaying = playlist.isSameAs(currentPlaylist);
				// Track 0 starts only when the service is stopped, or paused on a different
				// playlist. The pending flag is cleared in either case, so the check runs once.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					// The service isn't playing, so start playing from beginning of current list.
					playTrackAt(0);
				}
				pendingPlayback = false;
			}
		}
	}

	@Override
	public final void onItemSelected(final int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The local cursor moves first. Playback then needs both an adapter item at that index and a
	 * bound service. The play intent goes through startService, which keeps the service running
	 * beyond the binding. If the service is not bound yet, the same intent is bound, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			// Set playlist's current item
			playlist.setCurrentIndex(index);
		}
		// Start playing
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", index);
			startService(intent);
            // Nulling the title view makes the next refreshPlaybackUi set the title from the
            // service.
            trackTitleView = null;
			if (!serviceBound) {
                bindingInProgress = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The mode goes to the service and the local playlist, updates the indicator, and is saved
	 * synchronously with commit under REPEAT_MODE, where getRepeatMode reads it back. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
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

	/**
	 * Shuffle mode reorders the local playlist. The service's playlist is reshuffled only when
	 * hasSameOrder reports that its order differs from the local one, or when there is no local
	 * playlist, so two lists that already share an order are not shuffled a second time.
	 */
	private void setPlayMode(PlayMode playMode, String message) {
		if (playlist != null) {
			playlist.playMode = playMode;
			if (playMode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.playMode = playMode;
			if (playMode == PlayMode.SHUFFLE) {
				if (playlist != null) {
					if (!currentPlaylist.hasSameOrder(playlist)) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.shuffle();
				}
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
	 * The saved name is read with OFF as the default, so whenever the preferences object exists,
	 * the result comes from there. For example, nothing saved gives "OFF" and RepeatMode.OFF. The
	 * fallbacks below apply only if getSharedPreferences returned null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String mode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: a saved PLAYLIST_MODE name wins, and nothing saved gives
	 * SEQUENTIAL. The playlist and service fallbacks run only when there are no preferences.
	 */
	private PlayMode getPlayMode() {
		PlayMode playMode = null;
		SharedPreferences preferences = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String mode = preferences.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name());
			playMode = PlayMode.valueOf(mode);
		}
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = PlayMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * The first fully visible row is stored, or 0 when none is fully visible (NO_POSITION). The
	 * playlist's playback state name and current index are stored beside it in the activity's
	 * private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = 0;
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition != RecyclerView.NO_POSITION) {
				listIndex = firstItemPosition;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem main = menu.findItem(R.id.shuffle_mode);
		if (main != null) {
			SubMenu sub = main.getSubMenu();
			if (sub != null) {
				MenuItem item = sub.findItem((getPlayMode() == PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		main = menu.findItem(R.id.repeat_mode);
		if (main != null) {
			SubMenu sub = main.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// Expand the playlist entries (asynchronously), then save them to a file
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.share: {
				// The share text is chosen in this order: the service's now-playing text (skipped
				// when it is the no_track placeholder) plus the item's URI when the item is
				// remote; otherwise the local current item through buildShareText; and when both
				// are empty, the station name.
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildShareText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getStationName(this, appSourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlayMode(PlayMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlayMode(PlayMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(menuItem);
	}

	private boolean isPlayingPlaylist() {
		// This is false when either side is missing. Otherwise playlist identity is decided by
		// Playlist.isSameAs.
		return (audioService != null) && (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int menuIndex) {
		if (playlist != null && playlist.isValidIndex(menuIndex)) {
			AudioItem item = playlist.getItem(menuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1: { // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				}
				case 2: { // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				}
				case 3: { // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				}
				case 4: { // share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								String text = buildShareText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getStationName(this, appSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				}
				case 14: { // play now
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: { // play
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: { // pause
					// Pause and stop act only when this playlist is the one playing and the index
					// is its current track. For any other row they do nothing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: { // reset progress
					// For the current track of the playing playlist, the service seeks to 0 and
					// the cached progress is cleared. For any other row only the cache service's
					// progress is cleared, which needs the cache service to be bound. The list is
					// redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 11: { // download and play
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						// Live streams and items that can't be cached are skipped. A bound cache
						// service downloads directly. Otherwise a DOWNLOAD intent starts the
						// service with AUTOPLAY set to true.
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
								intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: { // download
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
								intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: { // cancel download
					if (playlist != null) {
						if (cacheService != null) {
							final AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}
				case 19: { // delete download
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item.uri);
							} else {
								Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 6: { // track info
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
                            // The item is only stored and the progress dialog 3 is shown.
                            // onPrepareDialog for id 3 then starts the actual fetch.
                            boolean getIcecastInfo = item.trackType.isLiveStream();
                            pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				}
				default: {
					// Unknown groups return the base result directly, so consumed=true below is
					// skipped for them.
					return super.onContextItemSelected(menuItem);
				}
			}
			consumed = true;
		}
		else {
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	/**
	 * The group and index are recorded first. If storage permission is already granted, the
	 * service starts at once. Otherwise the system request uses the group number (1–3) as its
	 * request code, so onRequestPermissionsResult can tell which sound type to set. A rationale
	 * dialog comes first when the system says one should be shown.
	 */
	private void requestWriteStoragePermission(final int menuGroup, final int itemIndex) {
		permissionRequestCode = menuGroup;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio276166.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			}
		} else {
			switch (menuGroup) {
				case 1: {
					startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, and tells them apart by the which argument.
		// Dismissing the dialog goes through the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Requested permission was granted
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Requested permission was granted
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Requested permission was granted
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks the permission again and, if it is granted, continues with the
	 * storage-permission step for the recorded group and index.
	 */
	private void requestWriteSettingsPermission(final int menuGroup, final int itemIndex) {
		permissionRequestCode = menuGroup;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.nortetec.Goyang.Dangdut.Hot"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 the write-settings permission is granted at install, so no runtime check
		// exists and the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

    /**
     * The task and pending item are cleared before posting, so saved state no longer asks for a
     * re-fetch. The posted work closes the progress dialog 3, fills the info fields, resets the
     * scroll, and shows dialog 2. Posting to the handler runs all of this on the main thread.
     */
    void showTrackInfo(final AudioItem item, final IcecastStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    private boolean hasChangedHtml(String html) {
        // A null lastHtml makes any non-null value count as changed, and a null argument never
        // counts as changed.
        return (html != null) && !html.equals(lastHtml);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: { // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: { // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes dialog 3, so the next
						// showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
						// fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the newly
						// set description text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch Icecast statistics only when hasChangedHtml reports a change
                // for the URI. Otherwise the dialog opens at once with empty statistics.
                if (item.trackType.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        IcecastStatsTask.Listener listener = new Audio276166TrackInfoItemCallback(this, item);
                        IcecastStatsTask statsTask = new IcecastStatsTask(listener);
                        trackInfoTask = statsTask;
                        statsTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, IcecastStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio276166TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folderPath = playlist.folder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                uri = folderPath + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio276166ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared, an error task is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio276166TrackInfoErrorTask(this));
                }
            }
        }
	}

	/**
	 * IcecastStats.empty() is compared by reference. With real statistics the title becomes the
	 * item title, two line separators and the stream title, for example "A" and "B" give "A", a
	 * blank line, then "B". The status line reads online for any non-zero status. Artist, album
	 * and year are always set to empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoText(AudioItem item, IcecastStats stats) {
		if (stats != null && stats != IcecastStats.empty()) {
			String newline = System.getProperty("line.separator");
			if (stats.getTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + stats.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String status = null;
			if (stats.status != 0) {
				status = getString(R.string.metadata_status_online);
			} else {
				status = getString(R.string.metadata_status_offline);
			}
			trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners,
					stats.listeners, stats.listenerLimit) + newline + getString(R.string.metadata_peak_listeners,
					stats.peakListeners) + newline + getString(R.string.metadata_max_listeners,
					stats.maxListeners) + newline + getString(R.string.metadata_bitrate,
					stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					requestWriteStoragePermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This defaults to true when no TelephonyManager is returned. PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, gives false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present unless the type isn't a ringtone. Each failed check shows its
	 * own toast. On success, SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void startRingtoneService(int itemIndex, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted, and any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}

	/**
	 * Example: title "A", artist "B", year "2" gives "A (B, 2) uri". With no title, only the URI
	 * is used. The result is wrapped in the listening_to format; with neither, it is "".
	 */
	private String buildShareText(AudioItem item) {
		String result = "";
		if (item != null) {
			result = item.title;
			if (result != null && result.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistValid = (artist != null && artist.length() > 0);
				boolean albumValid = (album != null && album.length() > 0);
				boolean yearValid = (year != null && year.length() > 0);
				if (artistValid || albumValid || yearValid) {
					// Without an artist, the album leads. For example, album "C" and year "2" give
					// "A (C, 2)", and only a year gives "A (2)".
					result += " (";
					if (artistValid) {
						result += artist;
						if (albumValid) {
							result += ", " + album;
						}
						if (yearValid) {
							result += ", " + year;
						}
					} else if (albumValid) {
						result += album;
						if (yearValid) {
							result += ", " + year;
						}
					} else if (yearValid) {
						result += year;
					}
					result += ")";
				}
				// The URI is appended only for remote items, so a local file shares just its title
				// and details.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// An untitled item falls back to its URI, and an empty URI leaves the result
				// empty.
				String source = item.uri;
				if (source != null && source.length() > 0) {
					result = item.uri;
				} else {
					result = "";
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayMode() == PlayMode.SEQUENTIAL) {
					setPlayMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The spinner is shown as the refresh item's action view. Before the menu exists, the request
	 * is kept in startProgressWhenReady and applied in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the updates stop by
	 * themselves on pause or stop. A position of -1 shows "0:00" as the time.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The seek bar is looked up again each time, because onStop clears it. It is enabled only
	 * while the service plays this playlist, with its maximum set to the track duration. The title
	 * is rewritten only when trackTitleView has been cleared. User drags seek the service only for
	 * this playlist, though the time label follows the drag either way.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The progress updater is started only when the service is playing at the
						// moment of the refresh.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				setPlayButtonsVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Asks the playlist manager service to load the saved playlist if it isn't older than the given age.
     */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.LOAD", null, this, Audio276166_PlaylistManager.class);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio276166_playlist.json");
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Asks the playlist manager service to save the playlist.
     */
	private void savePlaylist() {
		Intent intent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.action.SAVE", null, this, Audio276166_PlaylistManager.class);
		intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio276166_playlist.json");
		Audio276166_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayButtonsVisible(boolean playing) {
		// The playing state counts only while the service plays this playlist, and exactly one of
		// the play and pause buttons is visible at a time.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An active shuffle takes toolbarColor, and sequential or any other mode goes back to the
	 * plain icon in the inactive accent colour.
	 */
	private void updateShuffleIndicator(PlayMode playMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (playMode) {
				case SHUFFLE: {
					shuffleView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the normal icon in toolbarColor,
	 * and OFF uses it in the accent colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and then cached. The field is not cleared in onStop.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives in the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null means the receiver is not registered. onStart creates it and onStop unregisters it and
	 * nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;

    /**
     * Status-change receiver; supports features such as updating the current position, if playing,
     * using a SeekBar that's visible in the layout.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore any messages received unless this playlist is the one being played
			boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist) {
				if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");
					final int type = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
					final PlaybackState playbackState = PlaybackState.valueOf(state);
					switch (playbackState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							setPlayButtonsVisible(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							refreshPlaybackUi();
							setPlayButtonsVisible(true);
							stopBlinking();
							break;
						}
						case Paused: {
							setPlayButtonsVisible(false);
							startBlinking();
							break;
						}
						case Stopped: {
							resetProgress();
							setPlayButtonsVisible(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track placeholder. While the service is stopped, a
					// title other than that placeholder is replaced by an empty string.
					String text = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT");
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						PlaybackState state = audioService.getState();
						if ((state == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Listens for the result broadcasts of SetRingtoneService. Both actions are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Nothing to do for these broadcasts
			if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both LOADED and EXPANDED replace the local playlist with the manager's copy, reapply the
	 * saved modes, sync it with the service, and redraw. Only LOADED saves the copy again here.
	 * NOT_LOADED falls back to an expansion, and an ERROR broadcast with ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced. It is true when the service
				// has no playlist or holds the same list as the old local one.
				boolean audioPlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final PlayMode playMode = getPlayMode();
				Playlist currentPlaylist = Audio276166_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Replace current playlist, apply settings, and save it
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncPlaylist(playlist);
					refreshAdapter();
					refreshIndicators();
					savePlaylist();
					// The service's start position is reset to 0 when it receives the new
					// playlist.
					if (audioPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED, taken before the local playlist is replaced.
				boolean audioPlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final PlayMode playMode = getPlayMode();
				Playlist currentPlaylist = Audio276166_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Replace current playlist and apply settings. The expanded playlist isn't saved here.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncPlaylist(playlist);
					refreshAdapter();
					refreshIndicators();
					if (audioPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops on any EXPANDED broadcast, even when the manager has no
				// playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio276166.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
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

	/**
	 * Both indicators are redrawn from the saved modes.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getPlayMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Callers set playlist to newPlaylist before calling. When the service's copy differs by
	 * content (isEqualTo) but describes the same list (isSameAs), the service's position carries
	 * over. The list index is kept when its item matches the service's current item. Otherwise
	 * that item is looked up in newPlaylist, first as an item and then by URI. For example, URI
	 * "x" found at position 2 sets index 2. A service holding a different list returns early and
	 * is left unchanged.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					boolean matched = true;
					if (index != -1) {
						AudioItem item1 = currentPlaylist.getItem(index);
						AudioItem item2 = audioService.getCurrentItem();
						matched = AudioItem.areSame(item1, item2);
					}
					if ((index == -1) || !matched) {
						int newIndex = -1;
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						index = newIndex;
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service before the new playlist replaces
				// the service's.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void stopBlinking() {
		// Forces the time view visible, so it doesn't stay hidden when the timer stops during an
		// invisible phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The seek bar is looked up again if onStop cleared it, and the time label is reset even when
	 * there is no seek bar.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

}
