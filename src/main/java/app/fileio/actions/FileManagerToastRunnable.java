/*
 * Defers a toast: the context and message are captured now, and the toast is built and shown only
 * when run is called, on whatever thread calls it.
 */
package app.fileio.actions;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

/**
 * Shows a short toast with the given message when run; the activity argument is not kept.
 */
public class FileManagerToastRunnable implements Runnable {

	private final Context context;
	private final String message;

	public FileManagerToastRunnable(final FileIOManActivity activity, final Context context, final String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		// Toast.makeText needs a Looper on the current thread, so run this on the main thread.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
