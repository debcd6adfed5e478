package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Stand-in for preference-v7's Preference (the library is not served by the registry), written
 * from PodcastPreferencesFragment's calls: a row with a key, a title and a summary.
 */
public class Preference {
	final Context context;
	final String key;
	final CharSequence title;
	CharSequence summary;
	PreferenceScreen screen;

	/**
	 * Reads only the title and key, unlike preference-v7, which also reads the summary and more.
	 */
	Preference(Context context, AttributeSet attrs) {
		this.context = context;
		// Attribute ids in ascending order, as obtainStyledAttributes needs them.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.title, android.R.attr.key});
		title = a.getText(0);
		key = a.getString(1);
		a.recycle();
	}

	/**
	 * Sets the text under the title and shows it in the list.
	 */
	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (screen != null) {
			screen.notifyDataSetChanged();
		}
	}
}
