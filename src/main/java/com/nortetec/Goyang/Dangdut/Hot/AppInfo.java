package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;

/**
 * What the app calls itself when a screen shares what is playing: the station, which is the app.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * @return The string resource of the app's name.
	 */
	public static int getDefaultStationId(Context context) {
		// labelRes is 0 when the manifest label is not a string resource.
		return context.getApplicationInfo().labelRes;
	}

	public static String getStationName(Context context, int stationId) {
		return context.getString(stationId);
	}
}
