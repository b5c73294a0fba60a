/*
 * Opens SettingsActivity on every click, whatever the file system mode, through an explicit intent
 * built from the held activity.
 */
package app.ui.actions;

import android.content.Intent;
import android.view.View;

import com.TelriBex.FileOpsPro.MainActivity;
import com.TelriBex.FileOpsPro.SettingsActivity;

public class SettingsLauncher implements View.OnClickListener {

    public final MainActivity activity;

    public SettingsLauncher(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(settingsIntent);
    }
}
