package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class MoveProgressRunnable implements Runnable {
    public final FileIOManActivity.MoveFilesTask task;

    public MoveProgressRunnable(FileIOManActivity.MoveFilesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reads task.processed when it runs, so a late run still shows the newest value.
        task.activity.progressBar.setProgress(task.processed);
    }
}
