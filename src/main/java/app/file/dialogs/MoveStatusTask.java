package app.file.dialogs;

import app.util.AppHelpers;
import androidx.documentfile.provider.DocumentFile;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Sets processingText to "Moving: " plus g() of the file. It touches a view, so it runs on the UI
 * thread.
 */
public class MoveStatusTask implements Runnable {

    public final FileManActivity.MoveFilesTask holder;
    public final DocumentFile file;

    public MoveStatusTask(FileManActivity.MoveFilesTask holder, DocumentFile file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void run() {
        holder.activity.processingText.setText(AppHelpers.newBuilder("Moving: ").append(file.getName()).toString());
    }
}
