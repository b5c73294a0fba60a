/*
 * Returns the shredder screen to idle after a job and must run on the view thread. It clears
 * isRunning, re-enables the controls and empties the file list. Messages gathered during the job
 * are then passed to AppHelpers.appendToList with fileNames as the list. If that list is
 * non-empty, the recycler view shows it instead of the emptied files.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivity;

import java.util.Map;

import app.util.AppHelpers;

public
class ShredderFinishRunnable implements Runnable {
    private final ShredderFileIOActivity activity;
    private final boolean success;
    public ShredderFinishRunnable(ShredderFileIOActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }
    @Override
    public void run() {
        activity.isRunning = false;
        activity.shredButton.setText("Shred");
        activity.selectButton.setEnabled(true);
        activity.clearAllButton.setEnabled(true);
        activity.keepFilesCheckBox.setEnabled(true);
        activity.keepNamesCheckBox.setEnabled(true);
        activity.processingGif.setVisibility(View.INVISIBLE);
        activity.progressFileText.setText("");
        activity.listBackground.setVisibility(View.VISIBLE);
        activity.processedCount = 0;
        // The count is taken before clearing so the adapter removes the right range; 3 files give
        // notifyItemRangeRemoved(0, 3).
        int fileCount = activity.files.size();
        activity.files.clear();
        activity.fileListAdapter.notifyItemRangeRemoved(0, fileCount);
        // Only on cancellation is isCanceled reset, together with a toast.
        if(!success) {
            activity.showToast("Job was cancelled");
            activity.isCanceled = false;
        }
        for(Map.Entry<String, String> errorEntry : activity.messages.entrySet())
            AppHelpers.appendToList(new StringBuilder().append(errorEntry.getKey()), errorEntry.getValue(), activity.fileNames);
        // When there are names to show, the background made visible above is hidden again and the
        // recycler view switches to fileNameAdapter.
        if(activity.fileNames.size() > 0) {
            activity.listBackground.setVisibility(View.INVISIBLE);
            activity.recyclerView.setAdapter(activity.fileNameAdapter);
        }
    }
}
