package com.nortetec.Goyang.Dangdut.Hot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean isDeleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is also false when there was no file to delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		// This runs on the main thread, so the callback may touch views.
		callback.onResult(isDeleted);
	}
}
