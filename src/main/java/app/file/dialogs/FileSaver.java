package app.file.dialogs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

import java.io.FileOutputStream;
import java.io.IOException;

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
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // Trailing content is trimmed before encoding, in the same way FileLoader trims what
            // it shows.
            String string = TextEditorActivity.trimTrailing(editor.editor.getText().toString());
            // Encoded before the file is opened, so a charset that fails leaves the file intact.
            byte[] bytes = string.getBytes(charset);
            // "rwt" truncates the existing content before writing
            fileDescriptor = editor.getContentResolver().openFileDescriptor(Uri.parse(editor.fileUri), "rwt");
            if (fileDescriptor != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                // No descriptor means nothing was written, so the save is a failure.
                throw new IOException("The file could not be opened for writing!");
            }

            TextEditorActivity.showToastOnUiThread(editor, editor, "File saved successfully");
        } catch (Exception exception) {
            // Any failure, including an unknown charset name thrown by getBytes, is shown as a
            // toast. A charset that can only decode throws without a message, so then the
            // exception itself is shown.
            TextEditorActivity.showToastOnUiThread(editor, editor, exception.getMessage() != null ? exception.getMessage() : exception.toString());
            // The edits were not saved, so they stay marked and back asks again. Posted, so it
            // comes after the save button has cleared the mark.
            editor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editor.modified = true;
                }
            });
        } finally {
            // Closing the descriptor releases the file also when encoding or writing failed.
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    TextEditorActivity.showToastOnUiThread(editor, editor, e.getMessage());
                }
            }
        }
    }
}
