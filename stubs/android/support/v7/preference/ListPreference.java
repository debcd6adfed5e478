package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Stand-in for preference-v7's ListPreference (the library is not served by the registry),
 * written from PodcastPreferencesFragment's calls: one of its entries is picked in a dialog and
 * the matching value stored under its key in the default SharedPreferences.
 */
public class ListPreference extends Preference {
	private final CharSequence[] entries;
	private final String defaultValue;
	private final CharSequence[] entryValues;

	ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attribute ids in ascending order, as obtainStyledAttributes needs them.
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] {android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues});
		entries = a.getTextArray(0);
		defaultValue = a.getString(1);
		entryValues = a.getTextArray(2);
		a.recycle();
	}

	/** The position of the stored value, or of the default when none is stored; -1 if neither. */
	private int valueIndex() {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
		return Arrays.asList(entryValues).indexOf(value);
	}

	/**
	 * @return The entry of the current value, or null when there is no value.
	 */
	public CharSequence getEntry() {
		int index = valueIndex();
		return index < 0 ? null : entries[index];
	}

	/** Shows the entries in a single-choice dialog; a pick stores its value. */
	void showDialog() {
		new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
			// A pick is stored at once with no change listener asked, unlike preference-v7, which
			// calls callChangeListener before setValue.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
			dialog.dismiss();
		}).show();
	}
}
