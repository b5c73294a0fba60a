package app.filemanager.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.solraren.SafFilePickerDialog;
import app.model.FileItem;
import app.util.AppHelpers;

/**
 * Handles a tap on a row's checkbox. The position is fixed at bind time, so it must still index
 * dialog.entries.
 */
public class FileManagerClickListener implements View.OnClickListener {

    public final int position;
    public final FileManagerAdapter adapter;

    public FileManagerClickListener(FileManagerAdapter owner, int position)
    {
        this.adapter = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // adapter.listener must be a SafFilePickerDialog; this cast sits outside the try, so
        // another type throws uncaught.
        SafFilePickerDialog dialog = (SafFilePickerDialog) adapter.listener;
        try {
            FileItem item = dialog.entries.get(position);
            // Runs for folders too, changing box state while keeping the earlier selectedEntry.
            dialog.checkOnly(dialog.checkBoxes, (CheckBox) v);
            // Only files become the current selection
            if (!item.isDirectory()) {
                dialog.selectedEntry = item;
                dialog.selectedPath = item.documentId;
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, dialog.context, Toast.LENGTH_LONG);
        }
    }
}
