/*
 * Opens the batch renaming screen for the activity's file system mode on click. Mode 1 launches
 * RenamerFileIOActivity, mode 2 launches RenamerActivity, and any other value does nothing.
 */
package app.ui.actions;

import android.content.Intent;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;
import com.TelriBex.FileOpsPro.MainActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class RenamerLauncher implements View.OnClickListener {

    public final MainActivity activity;

    public RenamerLauncher(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The mode is checked at click time, so a switch made after this listener was built is
        // still followed.
        switch (activity.fileSystemMode) {
            case 1:
                intent = new Intent(activity, RenamerFileIOActivity.class);
                activity.startActivity(intent);
                break;

            case 2:
                intent = new Intent(activity, RenamerActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
