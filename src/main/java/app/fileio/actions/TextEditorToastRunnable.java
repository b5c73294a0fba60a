/*
 * Captures a context and a message and shows them as a short toast each time run is called, so
 * running the same instance twice shows two toasts.
 */
package app.fileio.actions;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

public class TextEditorToastRunnable implements Runnable {
    /**
     * Held for as long as the runnable is, so a queued instance keeps the context reachable until
     * it runs.
     */
    public final Context context;
    public final String message;

    /**
     * Only the context and message are stored. The activity parameter is not used.
     */
    public TextEditorToastRunnable(FileIOTextEditorActivity activity, Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, so post this to the UI thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
