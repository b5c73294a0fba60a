package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class CopyProgressRunnable implements Runnable {
    public final FileIOManActivity.CopyTask task;

    public CopyProgressRunnable(FileIOManActivity.CopyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reads task.progress when it runs, not when it is posted, so it shows the latest value.
        task.activity.progressBar.setProgress(task.progress);
    }
}
