package app.file.dialogs;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Pushes the job's progress to the bar. holder.progress is read when this runs, not when posted.
 */
public class MoveProgressTask implements Runnable {

    public final FileManActivity.MoveJob holder;

    public MoveProgressTask(FileManActivity.MoveJob holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.progressBar.setProgress(holder.progress);
    }
}
