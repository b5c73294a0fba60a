package app.file.dialogs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

import java.io.FileOutputStream;

/**
 * Background task that writes the editor text back to fileUri in the given charset.
 */
public class FileSaver implements Runnable {
    public final TextEditorActivity editor;
    public final String charset;

    public FileSaver(TextEditorActivity editor, String charset) {
        this.editor = editor;
        this.charset = charset;
    }

    @Override
    public void run() {
        try {
            // Trailing content is trimmed before encoding, in the same way FileLoader trims what
            // it shows.
            String string = TextEditorActivity.trimTrailing(editor.editor.getText().toString());
            // "rwt" truncates the existing content before writing
            ParcelFileDescriptor fileDescriptor = editor.getContentResolver().openFileDescriptor(Uri.parse(editor.fileUri), "rwt");
            if (fileDescriptor != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                fileOutputStream.write(string.getBytes(charset));
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            TextEditorActivity.showToastOnUiThread(editor, editor, "File saved successfully");
        } catch (Exception exception) {
            // Any failure, including an unknown charset name thrown by getBytes, is shown as a
            // toast.
            TextEditorActivity.showToastOnUiThread(editor, editor, exception.getMessage());
        }
    }
}
