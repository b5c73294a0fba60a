/*
 * Runnable posted to show "Moving: " followed by the name of the file it was built with in the
 * move task's activity.inProcText, so each posting names its own file.
 */
package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

public class MoveStatusRunnable implements Runnable {
    public final FileIOManActivity.MoveFilesTask task;
    public final ExtendedFile file;

    public MoveStatusRunnable(FileIOManActivity.MoveFilesTask task, ExtendedFile file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        task.activity.inProcText.setText(AppHelpers.newBuilder("Moving: ").append(file.getName()).toString());
    }
}
