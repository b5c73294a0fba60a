/*
 * Resets the splitter screen after a split ends and prints the outcome, as a Runnable that
 * SplitterSplitTask posts with the job's success flag. It re-enables the inputs that
 * SplitterStartTask disabled and prints the per-part errors gathered in pendingValues into the
 * output text. It clears the shared collections and appends a cancelled or done message. Finally
 * it resets the destination, the selected file and the isSplitting and isPaused flags, then
 * scrolls the output to the bottom.
 */
package app.file.dialogs;

import android.graphics.Color;
import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

import app.util.AppHelpers;

import java.util.Map;

public class SplitterFinishTask implements Runnable {
    public final SplitterActivity activity;
    public final boolean success;

    public SplitterFinishTask(SplitterActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        activity.splitButton.setText(R.string.splitter_button_split);
        activity.selectButton.setEnabled(true);
        activity.selectFolderButton.setEnabled(true);
        activity.clearButton.setEnabled(true);
        activity.destFolderText.setEnabled(true);
        activity.destFolderText.setText(R.string.splitter_label_select_dest_folder);
        activity.processingFileText.setText("");
        activity.processingFileText.setVisibility(View.INVISIBLE);
        activity.targetPartsInput.setEnabled(true);
        activity.processingGif.setVisibility(View.INVISIBLE);

        activity. pendingCount = 0;

        // Each entry pairs a part name with its error text; both are passed to
        // AppHelpers.appendToList with selectedPaths as the target, and that list is printed just
        // below.
        for (Map.Entry<String, String> entry : activity.pendingValues.entrySet()) {
            AppHelpers.appendToList(new StringBuilder().append(entry.getKey()), entry.getValue(), activity.selectedPaths);
        }
        // The list placeholder is hidden only when there is at least one line to print.
        if (activity.selectedPaths.size() > 0) {
            activity.listBackground.setVisibility(View.INVISIBLE);
            for (String selectedPath : activity.selectedPaths) {
                activity.outputText.append(selectedPath);
            }
        }

        // Clearing comes after printing, so each error is shown once and the next job starts with
        // empty collections.
        activity.fileList.clear();
        activity.pendingValues.clear();
        activity.selectedPaths.clear();

        // A cancelled or failed job prints the cancelled message. A successful one prints the done
        // message only when isPaused is unset, so a run that hit a name clash prints neither.
        if (!success) {
            activity.outputText.append(SplitterActivity.createHighlightedText("\n --> " + "Job was cancelled" +"\n\n", Color.parseColor("#FF4017")));
        } else if(!activity.isPaused) {
            activity.outputText.append(SplitterActivity.createHighlightedText("\n --> " + "Job successfully done" + "\n", Color.parseColor("#2196F3")));
            activity.outputText.append(SplitterActivity.createHighlightedText("\n --> Files can be found at: \n", Color.parseColor("#2196F3")));
            // destFolder must still be set here; it is nulled below, and reading documentId after
            // that would throw a NullPointerException.
            activity.outputText.append(SplitterActivity.createHighlightedText(" --> " + activity.getDisplayPath(activity.destFolder.documentId) + "\n\n", Color.parseColor("#2196F3")));
            activity.outputText.append(SplitterActivity.createHighlightedText("Please remember to retain file names as they are important when joining the files later." + "\n\n", Color.parseColor("#2196F3")));
        }

        activity.destFolder = null;
        activity.selectedFile = null;

        // The flags are cleared last so that the outcome check above still sees the isPaused value
        // left by the split.
        activity.isSplitting = false;
        activity.isPaused = false;

        // Posting defers the scroll to a later pass on the view's thread, after the text appended
        // above.
        activity.outputScroll.post(new Runnable() {
            @Override
            public void run() {
                activity.outputScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
