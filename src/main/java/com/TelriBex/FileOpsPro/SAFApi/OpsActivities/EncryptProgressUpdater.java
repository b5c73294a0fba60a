/*
 * Posted to mUIHandler after each encrypted file, it copies the shared processed-file count into
 * the progress bar on the UI thread.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

public class EncryptProgressUpdater implements Runnable{

    public final EncryptTask task;

    @Override
    public void run() {
        task.listener.activity.pgbProgressBar.setProgress(task.listener.activity.processedFilesCount);
    }
    public EncryptProgressUpdater(EncryptTask task) {
        this.task = task;
    }
}
