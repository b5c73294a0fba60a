/*
 * Replaces the loading image with licenseResultText showing the given text. It changes views, so
 * it has to be posted to the UI thread, for example through runOnUiThread.
 */
package app.ui.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.MainActivity;

public class ShowMessageRunnable implements Runnable {

    public final String text;
    public final MainActivity activity;
    public ShowMessageRunnable(MainActivity activity, String text){
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.loaderImage.setVisibility(View.GONE);
        activity.licenseResultText.setVisibility(View.VISIBLE);
        activity.licenseResultText.setText(text);
    }
}
