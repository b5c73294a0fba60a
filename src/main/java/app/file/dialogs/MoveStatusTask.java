package app.file.dialogs;

import app.util.AppHelpers;
import b.k.a.a_2;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Sets processingText to "Moving: " plus g() of the file. It touches a view, so it runs on the UI
 * thread.
 */
public class MoveStatusTask implements Runnable {

    public final FileManActivity.MoveFilesTask holder;
    public final a_2 file;

    public MoveStatusTask(FileManActivity.MoveFilesTask holder, a_2 file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void run() {
        holder.activity.processingText.setText(AppHelpers.newBuilder("Moving: ").append(file.g()).toString());
    }
}
