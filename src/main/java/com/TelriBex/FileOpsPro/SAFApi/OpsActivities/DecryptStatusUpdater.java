/*
 * Sets the current-file label to "Decrypting: " plus the name in fileBeingProcessed. The name is
 * read when the post runs, so a fast worker may already have moved on to a later file.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import app.util.AppHelpers;

public class DecryptStatusUpdater implements Runnable{
    public final DecryptTask task;

    @Override
    public void run() {
        task.listener.activity.txtCurrentFile.setText(AppHelpers.newBuilder("Decrypting: ")
                .append(task.listener.activity.fileBeingProcessed.name).toString());
   }
    public DecryptStatusUpdater(DecryptTask task) {
        this.task = task;
    }
}
