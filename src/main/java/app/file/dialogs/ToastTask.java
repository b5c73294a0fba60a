/*
 * Shows message as a short toast using the given context; the FileManActivity constructor argument
 * is not kept. Toast.makeText needs a thread with a Looper, so run this on one.
 */
package app.file.dialogs;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

public class ToastTask implements Runnable {

    public final Context context;
    public final String message;

    public ToastTask(FileManActivity activity, Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
