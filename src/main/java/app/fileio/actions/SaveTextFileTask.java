package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

import java.io.FileOutputStream;
import java.io.IOException;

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
        FileOutputStream fout = null;
        try {
            // The text is encoded before the file is opened, because opening truncates it. An
            // unknown charset name, or one that can only decode, throws here with the file intact
            // and is reported through the same message path as other failures.
            byte[] bytes = text.getBytes(charset);
            // Passing false opens the file in truncate mode rather than append mode.
            fout = new FileOutputStream(path, false);
            fout.write(bytes);
            fout.flush();
            FileIOTextEditorActivity.showMessage(activity, activity, "File saved successfully");
        } catch (Exception e) {
            // A charset that can only decode throws without a message, and a toast needs a text.
            FileIOTextEditorActivity.showMessage(activity, activity, e.getMessage() != null ? e.getMessage() : e.toString());
            // The edits were not saved, so they stay marked and back asks again. Posted, so it
            // comes after the save button has cleared the mark.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.isModified = true;
                }
            });
        } finally {
            // The file is closed whether the write succeeded or failed.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    FileIOTextEditorActivity.showMessage(activity, activity, e.getMessage());
                }
            }
        }

    }
}
