/*
 * Wraps a short toast in a Runnable so it can be posted to a Handler and shown, with the given
 * context and message, on whichever thread runs it.
 */
package app.file.dialogs;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

public class TextEditorToastTask implements Runnable {
    public final Context context;
    public final String message;

    public TextEditorToastTask(TextEditorActivity activity, Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
