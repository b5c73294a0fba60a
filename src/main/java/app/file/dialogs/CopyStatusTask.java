package app.file.dialogs;

import app.util.AppHelpers;
import androidx.documentfile.provider.DocumentFile;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/**
 * Sets processingText to "Copying: " plus g() of the file. It touches a view, so it runs on the UI
 * thread.
 */
public class CopyStatusTask implements Runnable {

    public final FileManActivity.CopyFilesTask holder;
    public final DocumentFile file;

    public CopyStatusTask(FileManActivity.CopyFilesTask holder, DocumentFile file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void run() {
        holder.activity.processingText.setText(AppHelpers.newBuilder("Copying: ").append(file.getName()).toString());
    }
}
