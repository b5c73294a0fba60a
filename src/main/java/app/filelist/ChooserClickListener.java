/*
 * Handles a tap on a row checkbox in the file picker by making it the only checked box among the
 * dialog's checkBoxes. When the row's item is a folder, it also records that item as the dialog's
 * selectedFile and selectedName. The adapter's listener must be the FilePickerDialog, whose
 * folderItems list is indexed by the position captured at bind time. Failures inside the loop and
 * the lookup are reported as toasts rather than thrown.
 */
package app.filelist;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.filepicker.FilePickerDialog;
import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Objects;

public class ChooserClickListener implements View.OnClickListener {

    /**
     * Fixed when the row is bound, so it indexes dialog.folderItems as that list stood then.
     */
    public final int position;
    public final FileManagerAdapter adapter;

    public ChooserClickListener(FileManagerAdapter adapter, int position) {

        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        FilePickerDialog dialog = (FilePickerDialog) adapter.listener;
        Objects.requireNonNull(dialog);
        try {
            ExtendedFile file = dialog.folderItems.get(position);
            ArrayList<CheckBox> checkBoxes = dialog.checkBoxes;
            CheckBox clickedBox = (CheckBox) v;
            try {
                // Only the clicked box stays checked
                for (CheckBox box : checkBoxes) {
                    if (box != clickedBox) {
                        box.setChecked(false);
                        continue;
                    }
                    box.setChecked(true);
                    dialog.folderSelected = true;
                }
            } catch (Exception e) {
                Toast.makeText(dialog.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Only a folder changes selectedFile. Tapping a file's box still sets folderSelected.
            if (file.isDirectory()) {
                dialog.selectedFile = file;
                dialog.selectedName = file.getAbsolutePath();
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
        }

    }
}
