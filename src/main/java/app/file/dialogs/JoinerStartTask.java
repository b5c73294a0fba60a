package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

/**
 * Locks the joiner controls and relabels the join button with the cancel string while a join runs.
 */
public class JoinerStartTask implements Runnable {

    public final JoinerActivity activity;

    public JoinerStartTask(JoinerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.btnSelectFiles.setEnabled(false);
        activity.btnJoin.setText(R.string.renamer_button_cancel);
        activity.btnSelectFolder.setEnabled(false);
        activity.btnClear.setEnabled(false);
        activity.btnOptions.setEnabled(false);
        activity.progressIndicator.setVisibility(View.VISIBLE);
        activity.currentFileText.setVisibility(View.VISIBLE);
    }
}
