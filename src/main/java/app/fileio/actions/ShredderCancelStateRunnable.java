/*
 * Puts the shredder screen into its running state: the shred button becomes Cancel, the keep-files
 * and keep-names options, selection and clear-all are disabled, and the progress animation and
 * text are shown.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivity;

public
class ShredderCancelStateRunnable implements Runnable {
    private final ShredderFileIOActivity activity;
    public ShredderCancelStateRunnable(ShredderFileIOActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // ShredderFinishRunnable sets this label back to Shred when the job ends.
        activity.shredButton.setText("Cancel");
        activity.keepFilesCheckBox.setEnabled(false);
        activity.keepNamesCheckBox.setEnabled(false);
        activity.selectButton.setEnabled(false);
        activity.clearAllButton.setEnabled(false);
        activity.processingGif.setVisibility(View.VISIBLE);
        activity.progressFileText.setVisibility(View.VISIBLE);
    }
}
