/*
 * Puts the renamer screen back into its idle state once a job ends, then shows that job's per-file
 * results in place of the selection list. It writes to views, so it has to run on the UI thread;
 * the completed flag decides whether a cancellation toast is shown.
 */
package app.fileio.actions;

import android.view.View;

import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;
import com.TelriBex.FileOpsPro.R;

import java.util.Map;

public class RenameFinishedTask implements Runnable {
    public final RenamerFileIOActivity activity;
    public final boolean completed;

    public RenameFinishedTask(RenamerFileIOActivity activity, boolean completed) {
        this.activity = activity;
        this.completed = completed;
    }

    public @Override void run() {
        activity.isRunning = false;


        // The selected rule and destination are cleared, so the next job starts with nothing
        // chosen.
        activity.ruleId = 0;
        activity.selectedFolder = null;

        activity.destFolderText.setText(R.string.renamer_label_select_dest_folder);
        activity.selectFilesButton.setEnabled(true);
        activity.renameButton.setText(R.string.renamer_button_rename);
        activity.selectFolderButton.setEnabled(true);
        activity.destFolderText.setEnabled(true);
        activity.rulesButton.setEnabled(true);
        activity.clearButton.setEnabled(true);
        activity.processingGif.setVisibility(View.INVISIBLE);
        activity.renamingText.setText("");
        activity.renamingText.setVisibility(View.INVISIBLE);
        activity.listBackground.setVisibility(View.VISIBLE);
        activity.processedCount = 0;

        // The size is read before clearing because the removal notice needs the old count; after
        // clear it would be zero.
        int itemCount = activity.selectedFiles.size();
        activity.selectedFiles.clear();
        activity.fileAdapter.notifyItemRangeRemoved(0, itemCount);

        for (Map.Entry<String, String> result : activity.renameResults.entrySet()) {
            AppHelpers.appendToList(new StringBuilder().append(result.getKey()), result.getValue(), activity.resultNames);
        }

        // With no recorded results, the empty-list background stays and the adapter is not
        // swapped.
        if (activity.resultNames.size() > 0) {
            activity.listBackground.setVisibility(View.INVISIBLE);
            activity.recyclerView.setAdapter(activity.resultAdapter);
        }


        // isCanceling is reset only here, after a cancelled run, ready for the next job.
        if (!completed) {
            activity.showToast("Job was cancelled");
            activity.isCanceling = false;
        }


    }
}
