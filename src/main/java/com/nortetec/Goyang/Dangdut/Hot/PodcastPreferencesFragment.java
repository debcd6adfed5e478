/*
 * A preference fragment that inflates the podcast settings screen and shows the chosen entry as
 * the summary of each list preference. It installs the screen through the preference manager's
 * fields, and the handler is told to bind it once setup has finished. It caches the play-mode
 * preference for onResume. It listens to shared-preference changes only between onResume and
 * onPause.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast preference fragment management.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePref;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Inflating needs the manager that the superclass's onCreate creates.
		if (this.mPreferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// Inflate the preference screen and replace the current one if it differs.
		PreferenceScreen screen = this.mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences, getPreferenceScreen());
		PreferenceManager manager = this.mPreferenceManager;
		boolean changed;
		// Reports a change only when a different screen is installed, and detaches the old one
		// first.
		if (screen != manager.mPreferenceScreen) {
			if (manager.mPreferenceScreen != null) {
				manager.mPreferenceScreen.onDetached();
			}
			manager.mPreferenceScreen = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			mHavePrefs = true;
			// Posts message 1 only if setup has finished and none is already queued, so duplicate
			// posts are avoided.
			if (mInitDone && !mHandler.hasMessages(1)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}
		// The cast requires the preference with this key to be a ListPreference; findPreference
		// can return null.
		playModePref = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = findPreference(key);
		// Only list preferences get their summary updated; changes to other keys are ignored.
		if (pref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry() is null when no value is set, which leaves the summary empty.
		playModePref.setSummary(playModePref.getEntry());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Paired with the unregister call in onPause, so summaries refresh only while the
			// fragment is visible.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
