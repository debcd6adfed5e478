package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for preference-v7's PreferenceManager (the library is not served by the registry),
 * written from PodcastPreferencesFragment's calls under the names it calls: it inflates a
 * preferences xml and gives the default SharedPreferences.
 */
public class PreferenceManager {
	/** The screen the fragment shows. */
	public PreferenceScreen mPreferenceScreen;

	/**
	 * The default SharedPreferences, named as Android names them.
	 *
	 * @param context The current context.
	 * @return The preferences file {@code <package>_preferences}.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Inflates a preferences xml: each ListPreference in it becomes a row of the screen.
	 *
	 * @param context The context the preferences show their dialogs in.
	 * @param xmlId The preferences xml.
	 * @param root The screen to add the preferences to, or null for a new one.
	 * @return The screen holding the inflated preferences.
	 */
	public PreferenceScreen inflateFromResource(Context context, int xmlId, PreferenceScreen root) {
		PreferenceScreen screen = root != null ? root : new PreferenceScreen();
		try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Only ListPreference tags become rows. preference-v7 inflates every preference
				// type.
				if (type == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
					screen.add(new ListPreference(context, parser));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("Cannot read the preferences xml", e);
		}
		return screen;
	}
}
