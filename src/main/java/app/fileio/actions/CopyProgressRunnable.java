package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class CopyProgressRunnable implements Runnable {
    public final FileIOManActivity.CopyFilesTask task;

    public CopyProgressRunnable(FileIOManActivity.CopyFilesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reads task.processed when it runs, not when it is posted, so it shows the latest value.
        task.activity.progressBar.setProgress(task.processed);
    }
}
