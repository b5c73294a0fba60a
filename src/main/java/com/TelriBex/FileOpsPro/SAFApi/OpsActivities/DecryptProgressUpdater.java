/*
 * Posted to mUIHandler after each file, it copies the shared processed-file count into the
 * progress bar on the UI thread.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

public class DecryptProgressUpdater implements Runnable{
    public final DecryptTask task;

    @Override
    public void run() {
        task.listener.activity.pgbProgressBar.setProgress(task.listener.activity.processedFilesCount);
    }
    public DecryptProgressUpdater(DecryptTask task) {
        this.task = task;
    }
}
