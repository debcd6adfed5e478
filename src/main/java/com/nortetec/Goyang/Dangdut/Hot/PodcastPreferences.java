package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Podcast preference management, including the default play mode. Default is streaming.
 */
public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Set the toolbar to replace the action bar.
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// Up navigation closes the screen (onOptionsItemSelected); the title names it.
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	/**
	 * The default play mode preference is stream unless set to download.
	 *
	 * @param context The current context,
	 * @return The stored play mode, or streaming if there are no preferences.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType defaultPlayerType = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// valueOf throws if a stored value is not the name of a PlayerType. A missing key
			// falls back to STREAM.
			defaultPlayerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		return defaultPlayerType;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ad resources are released whenever the screen is no longer visible.
		AdHelper.release(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
