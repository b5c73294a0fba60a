/*
 * Hides the loading image and builds the main screen through MainActivity.setupViews. Because it
 * changes views, it has to run on the UI thread, and any exception becomes a toast posted through
 * runOnUiThread.
 */
package app.ui.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.MainActivity;

public class MainLoadRunnable implements Runnable {
    public final MainActivity activity;

    public MainLoadRunnable(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.loaderImage.setVisibility(View.GONE);
            MainActivity.setupViews(activity);
        }catch (Exception e){
            activity.runOnUiThread(new ToastRunnable(activity,activity,e.getMessage()));
        }
    }
}
