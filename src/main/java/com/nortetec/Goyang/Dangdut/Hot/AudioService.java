/*
 * Commands arrive as intents in onStartCommand, while a bound client gets a ServiceBinder built on
 * this service and must set a Playlist before PLAY, NEXT or PREVIOUS do anything. Each track gets
 * a fresh MediaPlayer in playCurrent, prepared asynchronously; onPrepared then seeks to
 * startPosition and plays or pauses by playWhenReady. Every state change goes through setState,
 * which copies it into the playlist and broadcasts it.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer: assets from the playlist's
 * folder, remote files and streams by address. It takes its commands as intents, tells its state
 * in broadcasts and follows the playlist's play and repeat modes when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * Actions accepted by onStartCommand; the getters at the end return five of them.
	 */
	static final String ACTION_PLAY = "com.nortetec.Goyang.Dangdut.Hot.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.nortetec.Goyang.Dangdut.Hot.audio.action.PAUSE";
	static final String ACTION_STOP = "com.nortetec.Goyang.Dangdut.Hot.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.nortetec.Goyang.Dangdut.Hot.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.nortetec.Goyang.Dangdut.Hot.audio.action.NEXT";
	static final String ACTION_PAUSE_IF_PLAYING = "com.nortetec.Goyang.Dangdut.Hot.audio.action.PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = "com.nortetec.Goyang.Dangdut.Hot.audio.action.PLAY_IF_PAUSED";
	static final String BROADCAST_STATE_CHANGED = "com.nortetec.Goyang.Dangdut.Hot.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.nortetec.Goyang.Dangdut.Hot.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.nortetec.Goyang.Dangdut.Hot.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.nortetec.Goyang.Dangdut.Hot.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.nortetec.Goyang.Dangdut.Hot.broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = "com.nortetec.Goyang.Dangdut.Hot.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.nortetec.Goyang.Dangdut.Hot.extra.PLAYER_TYPE";
	static final String EXTRA_AUDIO_ITEM = "com.nortetec.Goyang.Dangdut.Hot.extra.AUDIO_ITEM";
	static final String EXTRA_STATE = "com.nortetec.Goyang.Dangdut.Hot.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.nortetec.Goyang.Dangdut.Hot.extra.CURRENT_ITEM";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.nortetec.Goyang.Dangdut.Hot.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.nortetec.Goyang.Dangdut.Hot.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.nortetec.Goyang.Dangdut.Hot.extra.ERROR_MESSAGE";

	/** Where the next track that is prepared starts, in milliseconds. */
	public int startPosition;
	/** Whether a prepared track starts playing; a pause while it prepares clears it. */
	private boolean playWhenReady;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Changed only through setState, so the playlist's copy and the broadcasts stay in step.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from each PLAY intent, kept when it has no EXTRA_PLAYER_TYPE, and sent with each state
	 * broadcast.
	 */
	private int playerType;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives no action, so no branch runs.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A missing index comes through as -1; play replaces any index the playlist rejects
			// with 0.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action) && isPlaying()) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When next returns false the current track is left as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// playCurrent runs after previous in every case, so the track starts over when the
				// index does not move.
				playlist.previous();
				playCurrent();
			}
		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// Resumes only when the paused track matches the item by type and uri, so a command
			// for another track does nothing.
			if (isPaused() && currentItem.matches(item)) {
				resume();
			}
		}
		// The system will not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the track at the index, the first one for an invalid index. The paused current track
	 * resumes where it was.
	 */
	private void play(int index) {
		// An absent or empty playlist makes PLAY do nothing, not even a broadcast.
		if (playlist == null || playlist.getCount() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Example: paused on track 2, PLAY with index 2 resumes where it stopped; index 3, or an
		// item 2 that is now a different track, builds a new player through playCurrent.
		if (isPaused() && playlist.isCurrentIndex(index) && currentItem.matches(playlist.getItem(index))) {
			resume();
		} else {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	private void playCurrent() {
		// The old player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// A null current item stops playback, which broadcasts Stopped.
		if (currentItem == null) {
			stop();
			return;
		}
		// Each new track plays once prepared unless a pause arrives before onPrepared.
		playWhenReady = true;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset uris are relative to the playlist's folder, so "song.mp3" in folder
				// "music" opens "music/song.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player needs the descriptor only during setDataSource, so it is closed right
				// after.
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
		} catch (IOException e) {
			// A source that cannot be opened stops playback and broadcasts the error instead of
			// preparing.
			fail();
			return;
		}
		setNowPlayingText(currentItem.title);
		sendBroadcast(message(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The seek happens only for a positive position, and the position is cleared so it applies
		// to one track only.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		// false here means a pause came in while preparing, so the track is left Paused at its
		// start position.
		if (playWhenReady) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When next gives no further track, playback stops and the player is released.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/**
	 * Stops and tells the screens that the current track cannot be played.
	 */
	private void fail() {
		// The message is built before stop, from the title of the track that failed.
		String text = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		Intent intent = message(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, text);
		sendBroadcast(intent);
	}

	private void pause() {
		// Cleared even while preparing, so onPrepared then leaves the track paused.
		playWhenReady = false;
		// In any other state a pause only clears playWhenReady and broadcasts nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Both callers run this only in the Paused state, when the player exists and is prepared.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		// currentItem stays set, so getCurrentItem still gives the last track.
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = message(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The item is null in a broadcast sent before the first track, such as a STOP at start.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = message(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
	}

	private static Intent message(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return true while a track is read from the network rather than from the device.
	 */
	public boolean isStreaming() {
		// Goes by the uri scheme: any http or https item counts, even a downloadable file.
		return hasTrack() && currentItem.isRemote();
	}

	/**
	 * @return true while a track is preparing, playing or paused.
	 */
	public boolean hasTrack() {
		// currentItem stays set after stop, so the state check is what makes this false once
		// stopped.
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/**
	 * @return The last track that was played, null before the first.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * @return The position in the current track in milliseconds, -1 when none is prepared.
	 */
	public int getPosition() {
		// Returns -1 while Preparing or Stopped, when the player is not ready or absent.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return The length of the current track in milliseconds, -1 when unknown.
	 */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek while Preparing or Stopped is dropped and sends no POSITION_CHANGED.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			Intent intent = message(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist OFF and SEQUENTIAL are reported, and setRepeatMode changes nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlayMode getPlayMode() {
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
