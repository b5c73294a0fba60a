package app.file.dialogs;

import app.util.AppHelpers;
import b.k.a.a_2;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Sets processingText to "Copying: " plus g() of the file. It touches a view, so it runs on the UI
 * thread.
 */
public class CopyStatusTask implements Runnable {

    public final FileManActivity.CopyFilesTask holder;
    public final a_2 file;

    public CopyStatusTask(FileManActivity.CopyFilesTask holder, a_2 file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void run() {
        holder.activity.processingText.setText(AppHelpers.newBuilder("Copying: ").append(file.g()).toString());
    }
}
