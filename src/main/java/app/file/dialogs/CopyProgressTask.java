package app.file.dialogs;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Pushes the job's progress to the bar. holder.progress is read when this runs, not when it is
 * posted.
 */
public class CopyProgressTask implements Runnable {

    public final FileManActivity.CopyJob holder;

    public CopyProgressTask(FileManActivity.CopyJob holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.progressBar.setProgress(holder.progress);
    }
}
