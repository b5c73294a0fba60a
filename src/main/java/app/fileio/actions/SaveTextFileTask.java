package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes the editor's text to path in the chosen charset, replacing whatever the file held before.
 */
public class SaveTextFileTask implements Runnable {
    public final FileIOTextEditorActivity activity;
    public final String path;
    public final String charset;

    public SaveTextFileTask(FileIOTextEditorActivity activity, String path, String charset) {
        this.activity = activity;
        this.path = path;
        this.charset = charset;
    }

    public @Override void run() {
    /* create new file (delete old content)*/
        String text = FileIOTextEditorActivity.trimTrailing(activity.editText.getText().toString());
        FileOutputStream fout;
        OutputStreamWriter out;
        try {
            // Passing false opens the file in truncate mode rather than append mode.
            fout = new FileOutputStream(path, false);
            // An unknown charset name throws here and is reported through the same message path as
            // other failures.
            out = new OutputStreamWriter(fout, charset);
            out.write(text);
            out.flush();
            FileIOTextEditorActivity.showMessage(activity, activity, "File saved successfully");
        } catch (Exception e) {
            FileIOTextEditorActivity.showMessage(activity, activity, e.getMessage());
        }

    }
}
