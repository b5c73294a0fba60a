package app.file.dialogs;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

import java.io.InputStream;

/**
 * Background task that reads fileUri using the given charset and puts the text into the editor on
 * the UI thread.
 */
public class FileLoader implements Runnable {

    public final TextEditorActivity editor;
    public final String charset;

    public FileLoader(TextEditorActivity editor, String charset) {
        this.editor = editor;
        this.charset = charset;
    }

    @Override
    public void run() {
        // Stays true until the text has been set on the UI thread or reading has failed.
        editor.loading = true;
        final StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;

        try {
            inputStream = editor.getContentResolver().openInputStream(Uri.parse(editor.fileUri));

            // Reads in chunks of 102400 bytes, decoding each chunk as it arrives.
            byte[] buffer = new byte[100 * 1024];
            if (inputStream != null) {
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    builder.append(new String(buffer, 0, read, charset));
                }

                inputStream.close();
            }

            // Views may only be changed on the UI thread, so the text is set there.
            editor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editor.editor.setText(builder.toString().equals("") ? "" : TextEditorActivity.trimTrailing(builder.toString()));
                    // loading is cleared and the watcher is added only after setText, so filling
                    // in the loaded text does not mark the file modified.
                    editor.loading = false;
                    editor.editor.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any edit made after loading counts as a modification.
                            editor.modified = true;
                        }
                    });
                }
            });

        } catch (Exception exception) {
            // On failure, loading is cleared, the message is shown, and the stream is closed if it
            // was opened.
            editor.loading = false;
            editor.runOnUiThread(new TextEditorToastTask(editor, editor, exception.getMessage()));
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    TextEditorActivity.showToastOnUiThread(editor, editor, ex.getMessage());
                }
            }
        }
    }
}
