/*
 * Sets the current-file label to "Encrypting: " plus the name in fileBeingProcessed. The name is
 * read when the post runs, so it may already belong to a later file.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import app.util.AppHelpers;

public class EncryptStatusUpdater implements Runnable {

    public final EncryptTask task;


    @Override
    public void run() {
        task.listener.activity.txtCurrentFile.setText(AppHelpers.newBuilder("Encrypting: ")
                .append(task.listener.activity.fileBeingProcessed.name).toString());
    }

    public EncryptStatusUpdater(EncryptTask task) {
        this.task = task;
    }
}
