package com.bribera.topringtonenokiajadul;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}
}
