/*
 * Loads a text file on a worker thread and shows it in the editor. The file at path is read line
 * by line in charsetName and joined with "\n". Then, on the UI thread, the text goes into
 * activity.editText, isLoading is cleared, and a fresh watcher is attached that sets isModified on
 * any later edit. An IOException shows its message through FileIOTextEditorActivity.showMessage,
 * and the UI update is not run.
 */
package app.fileio.actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileLoadRunnable implements Runnable {

    public final FileIOTextEditorActivity activity;
    public final String path;
    public final String charsetName;

    public FileLoadRunnable(FileIOTextEditorActivity activity, String path, String charsetName) {
        this.activity = activity;
        this.path = path;
        this.charsetName = charsetName;
    }

    @Override
    public void run() {
        String line;
        final StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        try {
            // An unknown charsetName throws UnsupportedEncodingException, which is an IOException
            // and lands in the catch below.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path), charsetName));
            while ((line = br.readLine()) != null) {
                // readLine strips each line ending, so "\r\n" files come back with "\n" only.
                // Every line gets a "\n", so "a\nb" becomes "a\nb\n" before trimTrailing runs.
                content.append(line).append("\n");
            }
            br.close();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous load's watcher is removed first, so a reload neither sets
                    // isModified nor leaves watchers piling up.
                    activity.editText.removeTextChangedListener(activity.textWatcher);
                    // Empty content skips trimTrailing and sets an empty string directly.
                    activity.editText.setText(!content.toString().equals("") ? FileIOTextEditorActivity.trimTrailing(content.toString()) : "");
                    activity.isLoading = false;

                    // The watcher is attached only after setText, so loading the file does not
                    // itself mark the editor as modified.
                    activity.editText.addTextChangedListener(activity.textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            activity.isModified = true;
                        }
                    });
                }
            });
        } catch (IOException e) {
            FileIOTextEditorActivity.showMessage(activity, activity, e.getMessage());
        } finally {
            // Closes the file when reading failed partway; after a success this does nothing.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
