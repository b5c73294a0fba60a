/*
 * Puts the splitter screen into its busy state when run. It disables file and folder selection,
 * the parts input and clear, and shows the progress text and animation. The split button is
 * relabelled with the cancel text and is the one button it leaves enabled.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

public class SplitterStartTask implements Runnable {
    public final SplitterActivity activity;

    public SplitterStartTask(SplitterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.selectButton.setEnabled(false);
        activity.splitButton.setText(R.string.renamer_button_cancel);
        activity.selectFolderButton.setEnabled(false);
        activity.destFolderText.setEnabled(false);
        activity.targetPartsInput.setEnabled(false);
        activity.clearButton.setEnabled(false);
        activity.processingFileText.setVisibility(View.VISIBLE);
        activity.processingGif.setVisibility(View.VISIBLE);
    }
}
