package com.nortetec.Goyang.Dangdut.Hot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from the status page (7.html) at the stream's host and port.
 */
public class IcecastStatsTask extends MetadataTask<String, IcecastStats> {

	public interface Listener {
		void onLoaded(IcecastStats stats);

		/**
		 * @param url The stream whose status could not be read.
		 * @param code -1 when the status page cannot be fetched, -3 when it holds no status.
		 */
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int error;

	public IcecastStatsTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected IcecastStats doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port of the stream are kept. A URL without a port gives
			// -1, which means the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The servers only answer browsers with the status page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream contents = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					contents.write(buffer, 0, count);
				}
				// The page is decoded as UTF-8 whatever charset the server names.
				page = contents.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			error = -1;
			return null;
		}
		// The status line is the text of the page's body.
		IcecastStats stats = IcecastStats.parse(page.replaceAll("(?is).*<body[^>]*>|</body>.*", ""));
		if (stats == null) {
			// The page was fetched, but its text is not a status line.
			error = -3;
		}
		return stats;
	}

	/**
	 * Reports an error first, then always the stats, empty when there are none.
	 */
	@Override
	protected void onPostExecute(IcecastStats stats) {
		// error stays 0 unless doInBackground set it, and a task runs only once.
		if (error != 0) {
			listener.onError(url, error);
		}
		// After an error the listener gets the shared empty stats, never null.
		listener.onLoaded(stats != null ? stats : IcecastStats.empty());
	}
}
