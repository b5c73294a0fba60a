/*
 * Checkbox tap handler for rows of a SingleFilePickerDialog list. It looks up the entry at the
 * bound position, lets the dialog keep only the tapped box checked, and records a file, never a
 * folder, as the dialog's selection and path.
 */
package app.filelist;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.main.file.browser.picker.SingleFilePickerDialog;
import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.util.Objects;

/**
 * Handles a tap on a row's checkbox inside a SingleFilePickerDialog. The position is fixed when the row
 * is bound.
 */
public class FileListClickListener implements View.OnClickListener {

    /**
     * Indexes dialog.files; if that list changed after binding, get may throw or return a
     * different entry.
     */
    public final int position;
    public final FileListAdapter adapter;

    public FileListClickListener(FileListAdapter adapter, int position) {

        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        // The adapter's listener must be a SingleFilePickerDialog. This cast runs outside the try.
        SingleFilePickerDialog dialog = (SingleFilePickerDialog) adapter.listener;
        // A null listener passes the cast and fails here with NullPointerException, which is
        // outside the try and is not shown as a toast.
        Objects.requireNonNull(dialog);
        try {
            ExtendedFile file = dialog.files.get(position);
            // The boxes are updated for folders too. Only the file branch below changes
            // selectedFile.
            dialog.checkExclusively(dialog.checkBoxes, (CheckBox) v);
            // Only files, not folders, become the selection
            if (!file.isDirectory()) {
                dialog.selectedFile = file;
                dialog.selectedName = file.getAbsolutePath();
            }
        } catch (Exception e) {
            // An out-of-range position or any failure inside checkExclusively ends here; the
            // selection is left unchanged.
            AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
        }

    }
}
