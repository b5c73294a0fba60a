package app.file.dialogs;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Pushes the job's progress to the bar. holder.done is read when this runs, not when it is
 * posted.
 */
public class CopyProgressTask implements Runnable {

    public final FileManActivity.CopyFilesTask holder;

    public CopyProgressTask(FileManActivity.CopyFilesTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.progressBar.setProgress(holder.done);
    }
}
