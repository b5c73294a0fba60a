/*
 * Runnable posted to show "Copying: " followed by the name of the file it was built with in the
 * copy task's activity.inProcText, so each posting names its own file.
 */
package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

public class CopyStatusRunnable implements Runnable {
    public final FileIOManActivity.CopyFilesTask task;
    public final ExtendedFile file;

    public CopyStatusRunnable(FileIOManActivity.CopyFilesTask task, ExtendedFile file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        task.activity.inProcText.setText(AppHelpers.newBuilder("Copying: ").append(file.getName()).toString());
    }
}
