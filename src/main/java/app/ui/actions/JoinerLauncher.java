/*
 * Opens the file joining screen that fits the activity's file system mode on click. Mode 1
 * launches JoinerFileIOActivity, mode 2 launches JoinerActivity, and any other mode value leaves
 * the click without effect.
 */
package app.ui.actions;

import android.content.Intent;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;
import com.TelriBex.FileOpsPro.MainActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

public class JoinerLauncher implements View.OnClickListener {

    public final MainActivity activity;

    public JoinerLauncher(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // The mode is looked up on each click, so a switch made after construction is honoured.
        switch (activity.fileSystemMode) {
            case 1:
                intent = new Intent(activity, JoinerFileIOActivity.class);
                activity.startActivity(intent);
                break;
            case 2:
                intent = new Intent(activity, JoinerActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
