/*
 * Switches the joiner screen to its busy state: selection, destination and clear controls are
 * disabled and the progress text and animation appear. JoinerFinishRunnable reverses each change.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;
import com.TelriBex.FileOpsPro.R;

public class JoinerStartRunnable implements Runnable {
    private final JoinerFileIOActivity activity;
    public JoinerStartRunnable(JoinerFileIOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.selectFilesButton.setEnabled(false);
        // While the job runs, the join button becomes a cancel control, using the renamer's cancel
        // string.
        activity.joinButton.setText(R.string.renamer_button_cancel);
        activity.selectFolderButton.setEnabled(false);
        activity.destFolderText.setEnabled(false);
        activity.clearButton.setEnabled(false);
        activity.processingFileText.setVisibility(View.VISIBLE);
        activity.processingGifView.setVisibility(View.VISIBLE);
    }
}
