package app.file.dialogs;

import android.view.View;

import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

import java.util.Map;

/**
 * Undoes ShredderStartTask's control changes, clears the selection and shows fileResults in the
 * log list.
 */
public class ShredderFinishTask implements Runnable {
    public final ShredderActivity activity;
    public final boolean completed;

    public ShredderFinishTask(ShredderActivity activity, boolean completed) {
        this.activity = activity;
        this.completed = completed;
    }

    @Override
    public void run() {
        activity.jobRunning = false;
        activity.shredButton.setText("Shred");
        activity.selectButton.setEnabled(true);
        activity.keepNamesCheckBox.setEnabled(true);
        activity.clearAllButton.setEnabled(true);
        activity.keepFilesCheckBox.setEnabled(true);
        activity.loadingGif.setVisibility(View.INVISIBLE);
        activity.progressFileText.setText("");
        activity.listBackground.setVisibility(View.VISIBLE);
        activity.processedCount = 0;
        // The count is read before clear() because it is passed to the adapter afterwards.
        int size = activity.fileItems.size();
        activity.fileItems.clear();
        activity.fileAdapter.notifyItemRangeRemoved(0, size);

        // jobCanceling is reset only when the job did not complete.
        if (!completed) {
            activity.showToast("Job was cancelled");
            activity.jobCanceling = false;
        }

            for (Map.Entry<String, String> entry : activity.fileResults.entrySet()) {
                AppHelpers.appendToList(new StringBuilder().append(entry.getKey()), entry.getValue(), activity.selectedNames);
            }

            // The list switches to the log adapter only when the log has entries.
            if (activity.selectedNames.size() > 0) {
                activity.listBackground.setVisibility(View.INVISIBLE);
                activity.recyclerView.setAdapter(activity.nameAdapter);
            }

    }
}
