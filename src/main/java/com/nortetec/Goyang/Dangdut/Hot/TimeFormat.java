package com.nortetec.Goyang.Dangdut.Hot;

/**
 * Formats a track position for the player's clock.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * @param millis A position in milliseconds.
	 * @return The position as minutes and seconds, for example "1:05".
	 */
	public static String format(int millis) {
		// Negative positions show as "0:00". Minutes are not wrapped into hours: 65000 gives
		// "1:05", and 3600000 gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
