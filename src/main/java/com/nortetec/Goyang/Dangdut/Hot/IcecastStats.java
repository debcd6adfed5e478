package com.nortetec.Goyang.Dangdut.Hot;

/**
 * The status of a stream, as its server's status page (7.html) reports it.
 */
public class IcecastStats {
	/**
	 * The instance is shared, so its public fields are not to be changed.
	 */
	private static final IcecastStats EMPTY = new IcecastStats();

	public int listeners;
	/** 0 when the stream is offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	/** The number of different listeners. */
	public int listenerLimit;
	public int bitrate;
	private String title = "";

	/**
	 * @return The shared stats that stand for no status.
	 */
	public static IcecastStats empty() {
		return EMPTY;
	}

	/**
	 * @param line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	 * @return The stats, null when the line is not in that form.
	 */
	static IcecastStats parse(String line) {
		// The limit of 7 keeps commas in the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
		String[] fields = line.split(",", 7);
		// An empty line or a line with too few commas ends up here.
		if (fields.length < 7) {
			return null;
		}
		IcecastStats stats = new IcecastStats();
		try {
			stats.listeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.listenerLimit = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		stats.title = fields[6].trim();
		return stats;
	}

	/**
	 * @return The title of what the stream plays now, empty when unknown.
	 */
	public String getTitle() {
		return title;
	}
}
