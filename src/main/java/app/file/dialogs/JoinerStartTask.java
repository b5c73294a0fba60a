/*
 * Puts JoinerActivity's controls into the running-job state by disabling the file, folder, clear
 * and destination controls and showing the processing gif and current-file text. It touches views,
 * so it must run on the UI thread.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

public class JoinerStartTask implements Runnable {

    public final JoinerActivity activity;

    public JoinerStartTask(JoinerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.selectFilesButton.setEnabled(false);
        // joinButton is left enabled, and only its label changes to the cancel string.
        activity.joinButton.setText(R.string.renamer_button_cancel);
        activity.selectFolderButton.setEnabled(false);
        activity.clearButton.setEnabled(false);
        activity.destFolderLabel.setEnabled(false);
        activity.processingGif.setVisibility(View.VISIBLE);
        activity.fileInProcessText.setVisibility(View.VISIBLE);
    }
}
