package app.file.dialogs;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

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

            // Reads in chunks of 102400 chars through one reader, so a character whose bytes span
            // two chunks is still decoded whole.
            char[] buffer = new char[100 * 1024];
            if (inputStream != null) {
                Reader reader = new InputStreamReader(inputStream, charset);
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                }

                inputStream.close();
            }

            // Views may only be changed on the UI thread, so the text is set there.
            editor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous load's watcher is replaced, so watchers do not pile up.
                    editor.editor.removeTextChangedListener(editor.textWatcher);
                    editor.editor.setText(builder.toString().equals("") ? "" : TextEditorActivity.trimTrailing(builder.toString()));
                    // loading is cleared and the watcher is added only after setText, so filling
                    // in the loaded text does not mark the file modified. The editor now holds the
                    // file's text, so a mark left by clearing it before the load is dropped too.
                    editor.loading = false;
                    editor.modified = false;
                    editor.editor.addTextChangedListener(editor.textWatcher = new TextWatcher() {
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
