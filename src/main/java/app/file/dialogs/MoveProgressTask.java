package app.file.dialogs;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Pushes the job's progress to the bar. holder.done is read when this runs, not when posted.
 */
public class MoveProgressTask implements Runnable {

    public final FileManActivity.MoveFilesTask holder;

    public MoveProgressTask(FileManActivity.MoveFilesTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.progressBar.setProgress(holder.done);
    }
}
