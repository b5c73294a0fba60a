/*
 * Returns RenamerActivity to its idle state after a rename job: it resets flags and counters,
 * re-enables the controls, empties the selection and turns the collected renameResults into log
 * entries. A false completed means the job was cancelled. It touches views and the adapter, so it
 * runs on the UI thread.
 */
package app.file.dialogs;

import android.view.View;

import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.Map;

public class RenameJobFinishTask implements Runnable {
    public final RenamerActivity activity;
    public final boolean completed;

    public RenameJobFinishTask(RenamerActivity activity, boolean completed) {
        this.activity = activity;
        this.completed = completed;
    }

    @Override
    public void run() {
        activity.running = false;
        activity.ruleIndex = 0;
        activity.selectedFile=null;
        activity.destFolderText.setText(R.string.renamer_label_select_dest_folder);
        activity.btnSelectFiles.setEnabled(true);
        activity.btnRename.setText(R.string.renamer_button_rename);
        activity.btnSelectFolder.setEnabled(true);
        activity.destFolderText.setEnabled(true);
        activity.btnRules.setEnabled(true);
        activity.btnClear.setEnabled(true);
        activity.processingGif.setVisibility(View.INVISIBLE);
        activity.fileBeingRenamedText.setText("");
        activity.fileBeingRenamedText.setVisibility(View.INVISIBLE);
        activity.listBackground.setVisibility(View.VISIBLE);
        // processedCount is zeroed here so that the progress of the next job starts from nothing.
        activity.processedCount = 0;
        // The count is taken before clear() because it is still passed to notifyItemRangeRemoved afterwards.
        int size = activity.selectedFiles.size();
        activity.selectedFiles.clear();
        activity.renameAdapter.notifyItemRangeRemoved(0, size);
		
		// Each renameResults entry is passed to appendToList as a builder holding its key,
		// together with its value, and the result is added to logList.
		for (Map.Entry<String, String> entry : activity.renameResults.entrySet()) {
			AppHelpers.appendToList(new StringBuilder().append(entry.getKey()), entry.getValue(), activity.logList);
		}

		// The log adapter replaces the file list only when there is at least one entry; otherwise
		// the list background stays visible as set above.
		if (activity.logList.size() > 0) {
			activity.listBackground.setVisibility(View.INVISIBLE);
            activity.fileRecycler.setAdapter(activity.logAdapter);
		}

		// cancelling is reset only after a cancelled job.
		if (!completed) {
            activity.showToast("Job was cancelled");
            activity.cancelling = false;
        }

    }
}
