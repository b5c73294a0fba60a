/*
 * Shows a short toast with the stored message when run; wrapping it as a Runnable lets it be
 * posted to the thread that may show toasts. The activity argument is not stored.
 */
package app.fileio.actions;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;

public class ToastRunnable implements Runnable {
    private final Context context;
    private final String message;
    public ToastRunnable(CryptorFileIOActivity activity, Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
