/*
 * Puts ShredderActivity into the running state: it relabels the shred button, disables the four
 * selection and option controls, and shows the loading gif and current-file text. It touches
 * views, so it must run on the UI thread.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

public class ShredderStartTask implements Runnable {

    public final ShredderActivity activity;

    public ShredderStartTask(ShredderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // shredButton stays enabled with the label "Cancel", and ShredderFinishTask sets it back
        // to "Shred".
        activity.shredButton.setText("Cancel");
        activity.clearAllButton.setEnabled(false);
        activity.keepFilesCheckBox.setEnabled(false);
        activity.selectButton.setEnabled(false);
        activity.keepNamesCheckBox.setEnabled(false);
        activity.loadingGif.setVisibility(View.VISIBLE);
        activity.progressFileText.setVisibility(View.VISIBLE);
    }
}
