/*
 * Restores the joiner screen after a join job and writes a report into outputText, so it must run
 * on the view thread. Error entries are passed to AppHelpers.appendToList with fileNames as the
 * list, fileNames is printed, and the per-job collections are cleared. A cancel or success footer
 * follows. destFolder is read for that footer before being nulled.
 */
package app.fileio.actions;

import android.graphics.Color;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;
import com.TelriBex.FileOpsPro.R;

import java.util.Map;

import app.util.AppHelpers;

public class JoinerFinishRunnable implements Runnable {
    private final JoinerFileIOActivity activity;
    private final boolean success;
    public JoinerFinishRunnable(JoinerFileIOActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        activity.joinButton.setText(R.string.joiner_button_join);
        activity.selectFilesButton.setEnabled(true);
        activity.selectFolderButton.setEnabled(true);
        activity.clearButton.setEnabled(true);
        activity.destFolderText.setText(R.string.joiner_label_select_dest_folder);
        activity.destFolderText.setEnabled(true);
        activity.processingFileText.setText("");
        activity.processingFileText.setVisibility(View.INVISIBLE);
        activity.processingGifView.setVisibility(View.INVISIBLE);
        activity.processedCount = 0;
        // Each error's key and message go to appendToList together with fileNames, which is the
        // list printed just below.
        for(Map.Entry<String, String> errorEntry : activity.errorMessages.entrySet())
            AppHelpers.appendToList(new StringBuilder().append(errorEntry.getKey()), errorEntry.getValue(), activity.fileNames);
        // The list background is hidden only when there is at least one line to print.
        if(activity.fileNames.size() > 0) {
            activity.listBackgroundView.setVisibility(View.INVISIBLE);
            for(String filename : activity.fileNames) {
                activity.outputText.append(filename);
            }
        }
        // Cleared only after printing, so the next job starts with empty collections.
        activity.selectedFiles.clear();
        activity.errorMessages.clear();
        activity.fileNames.clear();
        if(!success) {
            activity.outputText.append(JoinerFileIOActivity.makeBoldColored("\nJob was cancelled\n\n", Color.parseColor("#FF4017")));
        }
        else {
            activity.outputText.append(JoinerFileIOActivity.makeBoldColored("\n --> Job successfully done\n", Color.parseColor("#2196F3")));
            activity.outputText.append(JoinerFileIOActivity.makeBoldColored("\n --> File can be found at: \n", Color.parseColor("#2196F3")));
            // destFolder is dereferenced here, so on success it must still be set; it is nulled
            // only afterwards.
            activity.outputText.append(JoinerFileIOActivity.makeBoldColored(" --> " + activity.destFolder.getAbsolutePath() + "\n\n",
                    Color.parseColor("#2196F3")));
        }
        activity.destFolder = null;
        activity.joining = false;
        // Scrolling is posted instead of done now, so it runs after the appended text is laid out
        // and the bottom includes the new lines.
        activity.outputScrollView.post(new Runnable() {
            @Override
            public void run() {
                activity.outputScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
