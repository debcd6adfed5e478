package android.support.v7.preference;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for preference-v7's PreferenceScreen (the library is not served by the registry),
 * written from PodcastPreferencesFragment's calls: it holds the inflated preferences and is the
 * adapter of the fragment's list, one row (title and summary) per preference.
 */
public class PreferenceScreen extends BaseAdapter {
	private final List<Preference> preferences = new ArrayList<>();

	void add(Preference preference) {
		preference.screen = this;
		preferences.add(preference);
	}

	/**
	 * @param key The key of a preference.
	 * @return The preference with that key, or null if the screen has none.
	 */
	public Preference findPreference(CharSequence key) {
		for (Preference preference : preferences) {
			// A keyless preference throws NullPointerException here. preference-v7 skips it and
			// also searches nested groups.
			if (preference.key.contentEquals(key)) {
				return preference;
			}
		}
		return null;
	}

	/**
	 * Called when the screen is replaced: the lists that show it drop its rows.
	 */
	public void onDetached() {
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return preferences.size();
	}

	@Override
	public Preference getItem(int position) {
		return preferences.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Preference preference = preferences.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
		((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
		return row;
	}
}
