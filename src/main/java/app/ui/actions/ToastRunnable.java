/*
 * Shows message as a long toast using the stored context. Posting it through runOnUiThread, as
 * MainLoadRunnable does, lets code running off the main thread raise a toast.
 */
package app.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.MainActivity;

public class ToastRunnable implements Runnable {


    public final Context context;
    public final String message;

    public ToastRunnable(MainActivity activity, Context context, String message){
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }
}
