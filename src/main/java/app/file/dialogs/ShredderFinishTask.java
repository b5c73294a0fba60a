package app.file.dialogs;

import android.view.View;

import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

import java.util.Map;

/**
 * Undoes ShredderStartTask's control changes, clears the selection and shows shredResults in the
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
        activity.running = false;
        activity.btnShred.setText("Shred");
        activity.btnSelectFiles.setEnabled(true);
        activity.btnSelectFolder.setEnabled(true);
        activity.btnClear.setEnabled(true);
        activity.btnOptions.setEnabled(true);
        activity.progressIndicator.setVisibility(View.INVISIBLE);
        activity.currentFileText.setText("");
        activity.listBackground.setVisibility(View.VISIBLE);
        activity.processedCount = 0;
        // The count is read before clear() because it is passed to c afterwards.
        int size = activity.selectedFiles.size();
        activity.selectedFiles.clear();
        activity.fileAdapter.a.c(0, size);

        // cancelRequested is reset only when the job did not complete.
        if (!completed) {
            activity.showToast("Job was cancelled");
            activity.cancelRequested = false;
        }

            for (Map.Entry<String, String> entry : activity.shredResults.entrySet()) {
                AppHelpers.appendToList(new StringBuilder().append(entry.getKey()), entry.getValue(), activity.logList);
            }

            // The list switches to the log adapter only when the log has entries.
            if (activity.logList.size() > 0) {
                activity.listBackground.setVisibility(View.INVISIBLE);
                activity.fileRecycler.setAdapter(activity.logAdapter);
            }

    }
}
