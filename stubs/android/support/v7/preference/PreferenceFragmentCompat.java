package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for preference-v7's PreferenceFragmentCompat (the library is not served by the
 * registry), written from PodcastPreferencesFragment's calls under the names it calls: it creates
 * the preference manager, lets the subclass inflate its screen in {@link #onCreatePreferences}, shows the
 * preferences in a list and opens a ListPreference's dialog when its row is clicked.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	protected PreferenceManager mPreferenceManager;
	protected Context mStyledContext;
	protected boolean mHavePrefs;
	protected boolean mInitDone;
	private ListView list;
	/** Message 1 binds the preferences to the list. */
	protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				bindPreferences();
			}
		}
	};

	/**
	 * Creates the preferences; called from onCreate once the preference manager exists.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStyledContext = getActivity();
		mPreferenceManager = new PreferenceManager();
		onCreatePreferences(savedInstanceState, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(mStyledContext);
		// Only ListPreference rows react to a click, unlike preference-v7, where any row runs
		// performClick.
		list.setOnItemClickListener((parent, row, position, id) -> {
			Object preference = parent.getItemAtPosition(position);
			if (preference instanceof ListPreference) {
				((ListPreference) preference).showDialog();
			}
		});
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mHavePrefs) {
			bindPreferences();
		}
		mInitDone = true;
	}

	private void bindPreferences() {
		list.setAdapter(getPreferenceScreen());
	}

	/**
	 * @return The screen the list shows, or null before one is inflated.
	 */
	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceManager.mPreferenceScreen;
	}

	/**
	 * @param key The key of a preference.
	 * @return The preference of the screen with that key, or null if there is none.
	 */
	public Preference findPreference(CharSequence key) {
		// Throws NullPointerException when no screen is inflated, unlike preference-v7, which
		// returns null.
		return getPreferenceScreen().findPreference(key);
	}
}
