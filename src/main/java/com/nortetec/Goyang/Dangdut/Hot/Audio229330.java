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

public class Audio229330 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private Playlist playlist; 
	private static AndromoActivity.ParentReachability parentReachability;
	
	int accentColor; // for sharing
	
	private int pendingPermissionType; // type of pending permission to be granted
	private int pendingPermissionAction; // track index of the pending action

	private PlayerType playerType;
	
	// UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	// Playlist UI
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	
	// Theme and color
	private int toolbarSwatch; // Background color of the transport controls
	
	private int toolbarColor;
	private int controlColor; // Applies to the shuffle and repeat indicators
	
	// Track info dialog
	private View trackInfoView; // inflated track info view
	int trackInfoScrollY;
	AudioItem pendingItem; // = null;
	MetadataTask pendingTask; // = null;
	volatile String trackInfoHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Services
	private AudioService audioService = null;
	private boolean serviceBound = false;
	private boolean serviceBindingInProgress = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheLoader cacheServiceRef;

	// Task to be called by the UI thread
	private final Handler handler = new Handler();
	
	private boolean retainingInstance; // Flag to determine if we are currently retaining our instance
	
	// Enable/disable context menu items
	boolean showingTrackInfo;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	private BlinkTimer blinker;

	private int lastRotation = -1;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean pendingPlaybackSync;

	private PlaylistCacheTask playlistCacheTask;
	
	static {
		parentReachability = new AndromoActivity.ParentReachability();
	}
	
	public Audio229330() {
		showingTrackInfo = false;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		accentColor = -1;
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
		playerType = PlayerType.STREAM;
		
		toast = null;
		toolbarColor = 0xDFFFFFFF;
		controlColor = 0xDFFFFFFF;
		// Each tick flips the current time's visibility, so it blinks at the timer's rate and only
		// while a time view exists.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	}
	
	//
	// AndromoActivity implementation
	//
	
	@Override
	protected boolean isParentReachable() {
		return Audio229330.parentReachability.isReachable(this, "material");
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio229330_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Called when the activity is first created
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio229330_activity_title);
		
		boolean restoredTrackInfoDialog = false;
		
		// Inflate the transport control layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The transport controls are inflated from the stub before any findViewById below, because
		// the buttons, seek bar and time views live in that layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Assign click listener to Play button
		if (playButton == null) {
			playButton =  (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton =  (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    	// Set the hasFixedSize property to true for performance
    	recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the accentColor, to be used for the Share text
		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultStationId(this);
		}
		
		// Restore the track info, if available
		if (savedInstanceState != null) {
			// Track info state is restored here. A pending item means the progress dialog was up,
			// so it also counts as a dialog being restored.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredTrackInfoDialog = showingTrackInfo;
			trackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfoDialog = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status text is restored through setTrackTitle so that the title view shows it
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaybackSync = false;
		
		// When the PlaylistManager holds no playlist, the playlist comes either from the saved
		// JSON (expandable playlists) or is built directly from the resource arrays.
		if (!Audio229330_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if this playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio229330_track_types,
					R.array.Audio229330_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || // Track info is being shown
						restoredTrackInfoDialog) { // Restoring dialog
					// Force a playlist refresh
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This storage key must match the one in expandPlaylist, because both builders
				// describe the same playlist.
				builder.id = "Audio229330/" +
						"playlist_710808_574534_229330";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio229330_track_files,
						R.array.Audio229330_track_titles,
						R.array.Audio229330_track_descriptions,
						R.array.Audio229330_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// Set the adapter
				refreshAdapter();
			}
		} else {
			// After recreation, playlistExpandable and needRefreshAction are already restored from
			// the bundle. They are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				// Determine if this playlist is expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio229330_track_types,
						R.array.Audio229330_track_files);
			}
			
			// Check if expansion is still in progress
			if (Audio229330_PlaylistManager.isExpanding(this)) {
				// Refreshing the playlist
				showRefreshAction();
			}
		}
		
		// Sets the Audio activity volume control stream to STREAM_MUSIC.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init our ad unit
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors are applied last, once the controls inflated above exist. The value -1 takes the
		// color from the toolbar theme.
		applyToolbarColors(-1);
    }

	/**
	 * Sets the toolbarColor and controlColor and applies them to the transport controls.
	 *
	 * @param swatchColor color to apply to the toolbar controls, or -1 to take it from the Toolbar theme.
	 */
	private void applyToolbarColors(int swatchColor) {
		// 1. set toolbarColor, accordingly to what swatchColor is.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		} else {
			int style = ThemeUtils.resolveThemeAttribute(Audio229330.this, R.attr.toolbar_theme);
			// A theme style of 0 means the attribute did not resolve, so toolbarColor keeps its
			// previous value. The default is 0xDFFFFFFF.
			if (style != 0) {
				toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(Audio229330.this, style));
			}
		}

		// 2. set controlColor
		controlColor = toolbarColor;
		int attr = ThemeUtils.resolveThemeAttribute(Audio229330.this, R.attr.toolbar_theme);
		if (attr != 0) {
			controlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio229330.this, attr), toolbarColor);
		}

		// 3. update all ImageViews colorFilters accordingly.
		ImageView play = (ImageView) Audio229330.this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) Audio229330.this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) Audio229330.this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		TextView currentTime = (TextView) Audio229330.this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}
		ImageView prevIcon = (ImageView) Audio229330.this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) Audio229330.this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat use controlColor, so that their off state looks different from the
		// toolbarColor used when they are on.
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) Audio229330.this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}
	}

	/**
	 * Receives the Toolbar swatch colors.
	 * @param defaultBgColor background color for the transport controls, or -1 to leave it unchanged.
	 * @param swatchColor color for the toolbar controls, or -1 to take it from the Toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBgColor, int swatchColor) {
		// A background value of -1 leaves the controls' background as it is. The swatch color is
		// applied independently through applyToolbarColors.
		if (defaultBgColor != -1) {
			toolbarSwatch = defaultBgColor;
			LinearLayout controls = (LinearLayout) Audio229330.this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}

		// Apply toolbarColor and controlColor.
		applyToolbarColors(swatchColor);
	}

    /*
     * Obtain the name of the event to be written to Analytics.
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void onStart() {
    	super.onStart();

		// Read this activity's default play mode
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind and start the Audio Service
		if (!serviceBound && !serviceBindingInProgress) {
			serviceBindingInProgress = true;
			Intent startIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.audio.action.START",
					null, Audio229330.this, AudioService.class);
			// Set the PLAYER_TYPE extra
			startIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field back to null, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null) {
			// Create a new audioServiceReceiver to receive messages from the AudioService.
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				/* Registers the audioServiceReceiver and its intent filter */
				registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create a new setRingtoneReceiver to receive messages from the SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				/* Registers the setRingtoneReceiver and its intent filter */
				registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}

		/*
		 * Registers the playlistManagerReceiver and its intent filters
		 */
		if (playlistManagerReceiver == null) {
			// Create a new playlistManagerReceiver to receive messages from the PlaylistManager.
			IntentFilter filter = new IntentFilter("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}

		// The seek bar is refreshed here too because the service may already be connected from a
		// previous start.
		refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Refresh an ad
			AdHelper.refresh();

			// On restart, an expanded playlist is expanded again and a saved one is reloaded with
			// the 24-hour limit. Any other status leaves the playlist as it is.
			PlaylistStatus status = Audio229330_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Re-expand the playlist
				expandPlaylist();
			} else {
				// Re-load the playlist
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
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
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is not saved while the PlaylistManager is still working, so an
			// expansion in progress is not overwritten.
			if (!Audio229330_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the playlist
				this.savePlaylist();
			}
		}

		// The cache task is cancelled on stop, since it reads activity fields that are about to be
		// released.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (serviceBound || serviceBindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindingInProgress = false;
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

		// Reset the seekBar updater.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag marks a configuration change. onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", trackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only stored while the info dialog is visible with its view
		// inflated. Otherwise the key is missing and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info fields
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save player state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/////////////////////////////
	// OnClickListener implementation
	/////////////////////////////

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set the playlist
					audioService.setPlaylist(playlist);
					// Reset playlistIndex to 0
					audioService.startPosition = 0;
					// Request that the service start playing.
					Intent intent = new Intent(audioService.getPlayAction(),
									null, Audio229330.this, audioService.getClass());
					// Pass in the TRACK_INDEX, so the AudioService can start at the selected track.
					intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
					startService(intent);

					this.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Request that the service pause playback.
					startService(new Intent(audioService.getPauseAction(),
							null, Audio229330.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Request that the service stop playback.
					startService(new Intent(audioService.getStopAction(),
							null, Audio229330.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When this activity's playlist is the one in the service, prev and next go to the
				// service. Otherwise only the local selection moves and the list is redrawn.
				boolean advanceTrack = isPlaylistActive();

				if (advanceTrack) {
					// Play the previous track
					startService(new Intent(audioService.getPreviousAction(),
							null, Audio229330.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						// Notify the adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio229330.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				boolean advanceTrack = isPlaylistActive();
				if (advanceTrack) {
					// Play the next track
					startService(new Intent(audioService.getNextAction(),
							null, Audio229330.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Notify the adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio229330.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlayMode mode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
				// is treated as on.
				if (mode == Playlist.PlayMode.SEQUENTIAL) {
					// Shuffle is off; set to on.
					setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else { // Shuffle is on; set to off.
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF:
						// Set the repeat mode to ONE_TRACK
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Set the repeat mode to ALL_TRACKS
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Set the repeat mode to OFF
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/////////////////////////////////////////
	// Service connections
	/////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, which is read once here. This is the
			// only place that sets audioService from a binding.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refresh the UI once the player has started
			refreshPlaybackUi();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's playlist without autoplay. A service
				// holding the same playlist is adopted instead, so both share one instance and the
				// adapter shows the service's state.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					// Pass in the playlist
					audioService.setPlaylist(playlist);
					// Reset the playlistIndex
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's playlist
					playlist = servicePlaylist;

					// Reset the playlistIndex
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

					// Refresh the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A play request deferred until the service connected is carried out here,
				// starting at index 0.
				if (pendingPlaybackSync) {
					// Set playlist index to 0 and play track
					playTrackAt(0);
					pendingPlaybackSync = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at this activity's cache file as soon as it binds.
			audioCacheService.setPendingItem("Audio229330_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Hands the given playlist to the AudioService, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist pl) {
		if (audioService != null && pl != null) {
			// Get the current playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			// The service's current track is carried over to the new playlist, first matched by
			// item and then by uri. If nothing matches, the index in the new playlist is left as
			// it is.
			if (servicePlaylist != null) {
				// Prepare the playlist for use
				Playlist.checkState();

				// Lookup the current track.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that is a different playlist is left alone, and the
					// method returns without handing over the new one.
					if (!servicePlaylist.isSameAs(pl)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						// Lookup the current track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Attempt a lookup by item.
							trackIndex = pl.indexOf(currentItem);

							if (trackIndex == -1) {
								// Attempt a lookup by associated URL.
								trackIndex = pl.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (pl.isValidIndex(trackIndex)) {
						pl.setCurrentIndex(trackIndex);
					}
				}

				pl.playbackState = audioService.getState();
			}

			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Class that handles intents received from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is true when the service exists and either has no playlist or has this same
				// one. In that case the newly loaded playlist replaces the service's copy.
				boolean isServicePlaylist = audioService != null &&
						!(audioService != null && audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSameAs(playlist));
				// Get the remembered repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();
				Playlist pl = Audio229330_PlaylistManager.getCurrentPlaylist();
				// If we have loaded a new playlist, update the adapter
				if (pl != null) {
					// Set the remembered modes
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist back out to disk
					savePlaylist();
					if (isServicePlaylist) {
						// Update the playlist and reset the playlistIndex
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylist = audioService != null &&
						!(audioService != null && audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSameAs(playlist));
				// Get the remembered repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				// If we have expanded the playlist, update the adapter
				Playlist pl = Audio229330_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// Set the remembered modes
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isServicePlaylist) {
						// Update the playlist and reset the playlistIndex
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop loading.
				hideRefreshAction();
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error has to stop the refresh progress. Other error
					// statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//
	// Receivers
	// 

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this activity's are ignored, so another
			// screen's playback does not change these controls.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.STATE");
				intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// The current time blinks only while the player is paused; stopped,
						// preparing or playing, it stops blinking and stays visible.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When stopped, the title is cleared unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clear the track title
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Make sure we show the latest data for the current playlist
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);

					setCurrentTimeText(TimeFormat.format(newPosition));
				}
			} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// A stopped player clears any new now-playing text, except when the title
					// shows the no-track text. An empty or missing text is replaced by the
					// no-track string.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Clear the track title while stopped
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if ("com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR".equals(action)) {
				// Update this playlist's track title view
				String errorMessage = intent.getStringExtra("com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of each playlist item up to date with the player and the cached files.
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio229330 activity;

		@Override
		protected Object doInBackground(Object... args) {
			boolean modified = false;
			// If the playlist or audioCacheService has not been set, we can't do anything
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean networkAvailable = NetworkUtil.isWifiAvailable();
				boolean networkMetered = !NetworkUtil.isMobileAvailable();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem item = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Step through each track in the playlist
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistUri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.matches(item);
							if (activity.audioCacheService.hasItem(playlistUri)) {
								// Validate the CacheItem's metadata
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistUri);
								// A downloaded flag survives only with a network, a non-empty uri
								// and an existing cache file. Otherwise it is cleared and the list
								// is marked as modified.
								if (cacheItem.downloaded &&
										!(networkAvailable &&
												  activity.audioCacheService != null &&
												  playlistUri != null && playlistUri.length() > 0 &&
												  new File(activity.audioCacheService.getPath(playlistUri)).exists())) {
									activity.audioCacheService.setDownloaded(playlistUri, false);
									modified = true;
								}

								CacheItem.CacheState trackState = cacheItem.state;
								// Queued tracks download only on an unmetered network, and only if
								// they are cacheable and not live.
								if (!networkMetered && trackState == CacheItem.CacheState.QUEUED) {
									// Start downloading the track, but only if it is a cacheable, non-live item
									if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if ((trackState == CacheItem.CacheState.PLAYING ||
													trackState == CacheItem.CacheState.STREAMING)) {
									if (!isServicePlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// Overwrite the current state if AudioService is actively playing
							if (isServicePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}

					} // for
				} else {
					// Step through each track in the playlist
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistUri = playlistItem.uri;

							// Validate the CacheItem's metadata
							if (activity.audioCacheService.hasItem(playlistUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistUri);
								if (cacheItem.downloaded &&
										!(networkAvailable &&
												  activity.audioCacheService != null &&
												  playlistUri != null && playlistUri.length() > 0 &&
												  new File(activity.audioCacheService.getPath(playlistUri)).exists())) {
									activity.audioCacheService.setDownloaded(playlistUri, false);
									modified = true;
								}
							}
						}

					} // for
				}

			}

			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The adapter is only notified when something changed and the task was not cancelled.
			if (!isCancelled()) {
				// Update the UI
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// Context menus
	//

	/*
	 * Adds the context menu for the Audio track list.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// The context menu is keyed by group id, with the track index carried as the item
				// id. Group 6 is only added when the item exists, so the track info entry never
				// points at a missing track. onContextItemSelected dispatches on these same group
				// numbers.
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Audio Context Menu options.
				if (this.ringtoneEnabled && hasTelephony()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean contextHandled = false;
		// The item id is the playlist index that onCreateItemContextMenu stored with menu.add, not
		// a resource id. A value of -1 means no track, and every case is skipped.
		final int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			// Groups 1, 2 and 3 (ringtone, notification, alarm) all take the same permission path.
			// First the system settings write permission is checked, then storage. Their group
			// number becomes pendingPermissionType and is used as the permission request code.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					contextHandled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					contextHandled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					contextHandled = true;
					break;

				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;

						// Send an Intent to the most current track
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);
								if (listeningTo.length() == 0) { // No tag data
									// Send a default message
									listeningTo = this.getString(R.string.listening_to,
											AppInfo.getStationName(this, this.accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Send the selected track to a friend
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					contextHandled = true;
					break;
				case 6:
					// Show a dialog with the current track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					contextHandled = true;
					break;

				/* Cache Context Menu options */
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								// Enqueue the item to be downloaded
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									// Start an AudioCacheService download.
									Intent cacheIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri)
										.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}

								this.getEventName();
								this.getActivityTitleForAnalytics();
							}
						}
					}
					contextHandled = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								// Enqueue the item to be downloaded
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									// Start an AudioCacheService download.
									Intent cacheIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri)
										.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					contextHandled = true;
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					contextHandled = true;
					break;

				case 14:
					playTrackAt(itemIndex);

					this.getEventName();
					this.getActivityTitleForAnalytics();

					contextHandled = true;
					break;

				case 15:
					playTrackAt(itemIndex);

					this.getEventName();
					this.getActivityTitleForAnalytics();

					contextHandled = true;
					break;

				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						// Pause the selected track
						startService(new Intent(audioService.getPauseAction(),
								null, Audio229330.this, audioService.getClass()));
					}
					contextHandled = true;
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						// Stop the selected track
						startService(new Intent(audioService.getStopAction(),
								null, Audio229330.this, audioService.getClass()));
					}
					contextHandled = true;
					break;

				case 18:
					// Remove the stored playback position
					if (audioService != null && playlist != null) {
						boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isServiceTrack = isServicePlaylist && playlist.isCurrentIndex(itemIndex);
						boolean updated = false;
						if (isServiceTrack) {
							audioService.startPosition = 0;

							audioService.setPlayWhenReady(false);

							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}

							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					contextHandled = true;
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Delete the cached copy of the item
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								// Start an AudioCacheService delete.
								Intent deleteIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class)
									.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					contextHandled = true;
					break;

				default:
					break;
			}
		}

		if (contextHandled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void requestSoundPermission(final int ringtoneType, final int trackIndex) {
		// Save the ringtoneType and trackIndex
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = trackIndex;

		// Check if the necessary permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// Request the WRITE_EXTERNAL_STORAGE permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog
				showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonIndex) {
								switch (buttonIndex) {
									// The positive button repeats the system request, using the
									// remembered type as the request code. The negative button,
									// any other button, or cancelling the dialog all drop the
									// pending request.
									case DialogInterface.BUTTON_POSITIVE: // Retry the operation
										ActivityCompat.requestPermissions(Audio229330.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE: // No thanks
									default:
										// Reset pending permission info
										pendingPermissionType = -1;
										pendingPermissionAction = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Reset pending permission info
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Perform the requested operation since the user has already granted the permission
			switch (ringtoneType) {
				case 1:
					setDeviceSound(trackIndex, 1);
					break;

				case 2:
					setDeviceSound(trackIndex, 2);
					break;

				case 3:
					setDeviceSound(trackIndex, 4);
					break;

				default:
					break;
			}

			// Reset pending permission info
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the menu group number that requestSoundPermission passed to
		// requestPermissions. The mapping here must match the one there: 1 gives 1, 2 gives 2, 3
		// gives 4. Any other code goes to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(pendingPermissionAction, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(pendingPermissionAction, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(pendingPermissionAction, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending permission info
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Opens the WRITE_SETTINGS settings page for the Audio activity.
	 *
	 * @param ringtoneType the type of sound to be set.
	 * @param trackIndex   the track to be set as sound
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		// Save the ringtoneType and trackIndex
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = trackIndex;

		// Display a dialog
		showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.nortetec.Goyang.Dangdut.Hot"));
								// The request code 50 must match the check in onActivityResult.
								// There the pending request continues with the storage permission
								// step only if settings can now be written.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset pending permission info
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset pending permission info
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	/**
	 * Before Android M the write settings permission is granted at install time, so this always
	 * reports true on those versions.
	 */
	private boolean canWriteSettings() {
		// Starting with Android M, the 'System.canWrite(this)' method is used for checking
		// permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Shows the track info built from the item and its Icecast stats.
	 *
	 * @param item  the AudioItem to be displayed
	 * @param stats the Icecast stats, or IcecastStats.empty() if nothing is available.
	 */
	void loadTrackInfo(final AudioItem item, final IcecastStats stats) {
		// Both pending fields are cleared before posting, so a later save or recreation does not
		// restart a request that has already finished.
		pendingTask = null;
		pendingItem = null;

		// Show the info on the UI Thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never overlap.
					removeDialog(3);
					// Stats are only shown when the task returned something other than the shared
					// empty instance. The check uses reference comparison, not content.
					if (stats != null && stats != IcecastStats.empty()) {
						String LINE_SEPARATOR = System.getProperty("line.separator");

						// Display the AudioItem data
						if (stats.getTitle().length() > 0) {
							// The stream description is appended to the title after a blank line.
							// For example, title "Radio" and description "Live" give "Radio", an
							// empty line, then "Live".
							trackInfoTitle = item.title +
									LINE_SEPARATOR + LINE_SEPARATOR + stats.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero online value is shown as online. Each statistic goes on its
						// own line, in this order: status, current and unique listeners, peak,
						// max, then bitrate.
						trackInfoShoutcast = (stats.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + LINE_SEPARATOR +
								getString(R.string.metadata_current_listeners,
										stats.listeners, stats.listenerLimit) + LINE_SEPARATOR +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset to 0 for fresh info. Only a dialog restored
					// after recreation keeps the saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentTrack(item.uri);
				}
			});
		}
	}

	///////////////////////
	// Track information
	///////////////////////

	/**
	 * Forgets the item and the task of a finished track info request.
	 */
	void clearTrackInfo() {
		pendingItem = null;
		pendingTask = null;
	}

	/**
	 * Shows freshly set track info from its top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Determine if the URL differs from the one whose web metadata was last fetched.
	 *
	 * @param uri the URL being compared with the current track info
	 * @return true if the URL is not null and differs from the last fetched one
	 */
	private boolean isDifferentTrack(String uri) {
		// A null uri always counts as the same track. With trackInfoHtml null, any non-null uri
		// counts as different, so live items then always fetch fresh Icecast stats.
		return uri != null && !uri.equals(trackInfoHtml);
	}

	/**
	 * Create the track info and progress dialogs.
	 *
	 * @param id the source of the dialog created
	 * @return a Dialog displaying the requested information
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows track info. Its content view is kept in trackInfoView, so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
			case 2:
				// Set the dialog title and message
				trackInfoView = LayoutInflater.from(this)
										.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								 .setTitle(R.string.audio_context_menu_track_info)
								 .setView(trackInfoView)
								 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int whichButton) {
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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				// Set the dialog title and message
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog abandons the running lookup and forgets
						// the item, so no info dialog appears afterwards.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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
			// Each optional section (artist, album, year, shoutcast, description) is shown with
			// its heading and divider only when its text is non-empty. Otherwise all three views
			// are GONE, so an empty section leaves no gap.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						// A null or empty title falls back to a placeholder string rather than a
						// blank header.
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Display the artist name
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Display the album name
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Display the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Display the shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Display the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {

						// Set the description
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position on the main thread
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the ScrollView cannot scroll to the
							// saved offset until the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Get the track info
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isDifferentTrack(item.uri)) {
						// pendingItem is kept while the task runs, so onSaveInstanceState can
						// store it and onCreate can treat the dialog as in progress after
						// recreation.
						pendingItem = item; // Remember the item

						// Get the stream's Icecast stats
						IcecastStatsTask.Listener statsCallback = new TrackInfoItemCallback(this, item);
						IcecastStatsTask statsTask = new IcecastStatsTask(statsCallback);
						// pendingTask is recorded so that cancelling the progress dialog, or
						// onDestroy, can cancel the running request.
						pendingTask = statsTask;
						statsTask.execute(new String[]{item.uri});
					} else {
						// Display the URI and file title
						loadTrackInfo(item, IcecastStats.empty());
					}
				} else {
					pendingItem = item;

					// Get the item's FileMetadata
					TrackInfoListener metadataCallback = new TrackInfoReadyListener(this, item);

					// Assets are not reachable through a file uri. They are opened through the
					// AssetManager and read via a file descriptor instead.
					if (!item.isAsset()) {
						// Get the item's FileMetadata
						FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
						pendingTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					} else { // item is an asset
						AssetLoadTask assetTask = new AssetLoadTask(metadataCallback);
						pendingTask = assetTask;

						try {
							String uri = item.uri;

							// Prepend the playlist's folder, if any
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								uri = playlist.folder + "/" + uri;
							}

							// Get the item's FileMetadata
							AssetFileDescriptor assetFd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// Display the URI and file title
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The flow resumes only when both pending values are still set. A cancelled dialog
				// resets them to -1, which stops a resume here.
				if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
					requestSoundPermission(pendingPermissionType, pendingPermissionAction);
				}
			} else {
				// Reset pending permission info
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////
	// Alarms, ringtones and notification sounds
	///////////////////////

	/*
	 * Determines if the current device has telephony hardware.
	 */
	private boolean hasTelephony() {
		// A null TelephonyManager is treated as having telephony. Only an explicit PHONE_TYPE_NONE
		// disables the ringtone option and the ringtone path in setDeviceSound.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Specifically, the telephony device type must not be PHONE_TYPE_NONE.
		return tm == null ||
					   tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Sets the selected track as a ringtone, alarm or notification sound.
	 */
	private void setDeviceSound(final int trackIndex, final int ringtoneType) {
		// This is needed to access the audio files stored on the SD card.
		boolean mediaAvailable = false;

		// Determine if the media is mounted
		String state = Environment.getExternalStorageState();
		// Sounds can only be set while external storage is mounted. In any other state a toast
		// names the sound type and nothing else happens.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mediaAvailable = true;
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}

		// Get the selected track from the current playlist
		if (mediaAvailable) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The playlist folder is sent with the item, so the service can locate
						// tracks whose uri is relative to that folder.
						intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * Returns a human-readable string giving the sound / ringtone type.
	 */
	private String getTypeLabel(int type) {
		// Only types 1, 2 and 4 are valid. Any other value throws IllegalArgumentException,
		// including from the toast paths in setDeviceSound.
		String label = "";
		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	//
	// Sharing
	//

	/*
	 * Build a sharable text string for the specified AudioItem
	 */
	private String buildListeningText(AudioItem audioItem) {
		// For title "T", album "A", artist "B", year "Y" and uri "u", the text is built from "T
		// (A, B, Y) u" inside the listening_to string. An item without a title shares only its
		// uri. An item with neither gives "".
		String listeningTo = "";
		String uri = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				listeningTo = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Display the metadata, if available
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else {
						if (hasArtist) {
							listeningTo += artist;
							if (hasYear) {
								listeningTo += ", " + year;
							}
						} else {
							if (hasYear) {
								listeningTo += year;
							}
						}
					}
					listeningTo += ")";
				}

				// Append a URI for the current track
				if (audioItem.isRemote()) {
					uri = audioItem.uri;
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += uri;
				}
			} else {
				// Share the asset name or URI
				uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo += uri;
				}
			}
		}

		return listeningTo.length() > 0 ? this.getString(R.string.listening_to, listeningTo) : "";
	}

	//
	// Receivers
	//

	/*
	 * Class that handles intents received from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.nortetec.Goyang.Dangdut.Hot.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/////////////////////////////
	// Playlist controls
	/////////////////////////////

	private boolean isPlaylistActive() {
		boolean isServicePlaylist = false;
		if (audioService != null &&
				playlist != null) {
			isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
		}
		return isServicePlaylist;
	}

	/*
	 * Handles item click events.
	 */
	@Override
	public final void onItemSelected(int trackIndex) {
		// Play the selected item.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrackAt(int trackIndex) {
		// Update the current track index in the Playlist
		if (playlist != null) {
			// The playlist index is set before the adapter lookup, so the selection and the item
			// come from the same position.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the selected AudioItem
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {

				// Set the playlist
				audioService.setPlaylist(playlist);
				// Reset playlistIndex to 0
				audioService.startPosition = 0;

				audioService.setPlayWhenReady(false);

				// Request that the service start playing the specified track.
				Intent playAudioIntent = new Intent(audioService.getPlayAction(),
						null, Audio229330.this, audioService.getClass());
				// Pass in the track index, so the AudioService can play the selected item.
				playAudioIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX", trackIndex);

				// Play the track
				startService(playAudioIntent);

				// Nullify the track title view so it gets reset
				trackTitleView = null;

				// If the service is not bound, playing also binds it. The UI then refreshes from
				// onServiceConnected instead of here.
				if (!serviceBound) {
					// Request to bind to the service
					serviceBindingInProgress = true;
					bindService(playAudioIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else { // Already bound to the service
					// Refresh the Ui
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Sets the repeat mode for the Repeat menu item.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// Remember the modes for next time
		SharedPreferences player = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		// Modes are written to shared preferences, which getRepeatMode and getShuffleMode read
		// first. The playlist's own mode applies only when no preference value is found.
		if (player != null) {
			SharedPreferences.Editor playerEdit = player.edit();
			if (playerEdit != null) {
				playerEdit.putString("REPEAT_MODE", repeatMode.name());
				playerEdit.commit();
			}
		}

		// Show the toast, if applicable
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Sets the shuffle (play) mode for the Shuffle menu item.
	 */
	private void setShuffleMode(Playlist.PlayMode shuffleMode, String feedback) {
		if (playlist != null) {
			playlist.playMode = shuffleMode;

			if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
				// A local playlist is reshuffled each time shuffle is turned on. The service's
				// copy is only reshuffled when it does not match the local one, so one shared
				// instance is not shuffled twice.
				playlist.shuffle();
			}

		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = shuffleMode;

			if (shuffleMode == Playlist.PlayMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Remember the modes for next time
		SharedPreferences player = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		if (player != null) {
			SharedPreferences.Editor playerEdit = player.edit();
			if (playerEdit != null) {
				playerEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				playerEdit.commit();
			}
		}

		// Show the toast, if applicable
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Returns the repeat mode for the Repeat menu item.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences player = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		if (player != null) {
			String savedMode = player.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws on a stored name that is not a valid mode. A missing key falls back
			// to OFF, or to SEQUENTIAL for the play mode.
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns the shuffle (play) mode for the Shuffle menu item.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode playMode = null;
		SharedPreferences player = getSharedPreferences("com.nortetec.Goyang.Dangdut.Hot.AudioActivity", MODE_PRIVATE);
		if (player != null) {
			String savedMode = player.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
			playMode = Playlist.PlayMode.valueOf(savedMode);
		}
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	private void savePreferences() {
		int listIndex = 0;
		if (layoutManager != null) {
			// The first fully visible row is saved. When no row is fully visible, 0 is saved
			// instead, and refreshAdapter scrolls back to that row.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the layoutManager's scroll position
			SharedPreferences player = getPreferences(MODE_PRIVATE);
			if (player != null) {
				SharedPreferences.Editor playerEdit = player.edit();
				if (playerEdit != null) {
					playerEdit.putInt("listIndex", listIndex);

					if (playlist != null) {
						playerEdit.putString("playerState", playlist.playbackState.name());
						playerEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					playerEdit.commit();
				}
			}
		}
	}

	/////////////////////////////
	// Options Menu
	/////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the share menu item's icon
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Show as action:
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// SHOW_AS_ACTION_ALWAYS keeps the share item on the toolbar rather than in the
				// overflow menu.
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Test if we need a Refresh icon
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show the loading indicator
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * Called when a menu is opened to allow you to change the check-state of menu items, etc.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sortMenuItem = menu.findItem(R.id.shuffle_mode);
		if (sortMenuItem != null) {
			SubMenu sortSubMenu = sortMenuItem.getSubMenu();
			if (sortSubMenu != null) {
				int itemId = getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
									 R.id.shuffle_mode_off :
									 R.id.shuffle_mode_on;
				MenuItem radio = sortSubMenu.findItem(itemId);
				if (radio != null) {
					radio.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem radio = repeatSubMenu.findItem(itemId);
				if (radio != null) {
					radio.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//
	// Options menu handlers
	//

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.repeat_mode_off:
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

			// Shuffle items return false, so the superclass also handles them after the mode is
			// set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop the playlist
					startService(new Intent(audioService.getStopAction(),
							null, Audio229330.this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// Save the current list position
				this.savePreferences();

				// Re-expand the remote playlist
				expandPlaylist();

				this.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String listeningTo = "";

				// Try to get info about the current track from the audio service
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(this.getString(R.string.no_track))) {
						listeningTo = this.getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem queueItem = audioService.getCurrentItem();
					if (queueItem != null && queueItem.isRemote()) {
						// Append the URI
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += queueItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// If we are not currently playing, try to get info about the current
					// track from the playlist
					listeningTo = this.buildListeningText(playlist.getCurrentItem());
				}

				// Format sharable text
				if (listeningTo.length() == 0) {
					listeningTo = this.getString(R.string.listening_to,
							AppInfo.getStationName(this, this.accentColor));
				}

				// Send an Intent to destination
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);

				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the PlaylistManager service to expand the playlist.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio229330_PlaylistManager.class);
		// Hand the PlaylistManager an empty playlist to expand into
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio229330.this);
		builder.id = "Audio229330/" +
									 "playlist_710808_574534_229330";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = Audio229330.this.getClass().getName();
		Audio229330_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229330_track_files);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229330_track_titles);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229330_track_descriptions);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229330_track_types);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229330_playlist.json");
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshAction();
	}

	/**
	 * Update the list adapter and scroll position.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio229330);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences player = getPreferences(MODE_PRIVATE);
			if (player != null) {
				int listIndex = player.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Test for pending track sync
			if (pendingPlaybackSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isServicePlaylist)) {
					// Set the track index and play the track
					playTrackAt(0);
				}
				pendingPlaybackSync = false;
			}
		}
	}

	/*
	 * Shows the refresh progress, or remembers to show it once the menu item is ready.
	 */
	private void showRefreshAction() {
		// If the menu has not been built yet, the request is remembered, and onCreateOptionsMenu
		// shows the progress once the refresh item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/*
	 * Removes the refresh progress and cancels any pending request to show it.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Connect the SeekBar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				// The seek bar counts in the same units as the service's position and duration. A
				// value of -1 shows as 0:00.
				if (audioService.hasTrack()) {
					// Set the maximum track length
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					int mediaDuration = audioService.getDuration();
					if (mediaDuration != -1) {
						setTotalTimeText(TimeFormat.format(mediaDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Resume the seekbar updater
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only when this playlist is active.
						// Updates from code would otherwise feed back into the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								// Update the current time label
								setCurrentTimeText(TimeFormat.format(progress));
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

				// Update the button state too
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist.
	 *
	 * @param maxAgeMillis the maximum age of the saved playlist data in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.LOAD",
				null, this, Audio229330_PlaylistManager.class);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229330_playlist.json");
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}	

	/*
	 * Saves the current playlist.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.nortetec.Goyang.Dangdut.Hot.Audio229330.PlaylistManager.action.SAVE",
				null, this, Audio229330_PlaylistManager.class);
		playlistIntent.putExtra("com.nortetec.Goyang.Dangdut.Hot.PlaylistManager.extra.FILENAME", "Audio229330_playlist.json");
		Audio229330_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Update the state of the Play and Pause ImageButtons.
	 *
	 * @param pause if true and this playlist is active, show the Pause button instead of Play.
	 */
	private void updatePlayPauseButtons(boolean pause) {
		// Pause shows only when asked for and when this playlist is the one playing. Otherwise
		// Play shows.
		boolean isServicePlaylist = pause && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the Shuffle Mode toggle button to reflect the current state.
	 *
	 * @param shuffleMode the current Shuffle Mode of the playlist being played.
	 */
	private void updateShuffleIcon(Playlist.PlayMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							toolbarColor,
							PorterDuff.Mode.SRC_IN);
								break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/*
	 * Update the Repeat Mode toggle button to reflect the current state.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							toolbarColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					// The filter set just below immediately replaces this one.
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
							toolbarColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							controlColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * A single, re-usable toast instance
	 */
	private Toast toast = null;

	/**
	 * Displays the specified feedback message in a Toast.
	 */
	private void showToast(String feedback) {
		if (feedback != null && feedback.length() > 0) {
			// Reuse the Toast so that its text is replaced
			if (toast == null) {
				// One toast is reused, so fast mode changes replace its text instead of stacking
				// up messages.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	/*
	* Sets the text of the TextView given by totalTimeView
	*/
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the text of the TextView given by currentTimeView.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Runnable to update the progress seekbar
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText("0:00");
					}
					// If we are still playing, continue to update the seekbar
					if (audioService.isPlaying()) {
						// Schedule the next time to update the seekbar
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	//
	// Playlist methods
	//

	/**
	 * Stores the current status text.
	 */
	private String statusText;
	/**
	 * TextView that contains the current track title.
	 */
	private TextView trackTitleView;

	/**
	 * Sets the text of the TextView given by trackTitleView.
	 */
	private void setTrackTitle(String text) {
		// The text is saved before the view lookup, so it survives recreation even when the view
		// is missing.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
}
