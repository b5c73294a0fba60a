/*
 * Handles a tap on a folder picker row's checkbox by making it the only checked box in the
 * dialog's CheckedItems list. When the row is a folder, it also records the folder as the dialog's
 * selected folder, with a path label built from its documentId.
 */
package app.filemanager.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.solraren.FolderPickerDialog;
import app.model.FileItem;
import app.util.AppHelpers;

import java.util.ArrayList;

public class FileListClickListener implements View.OnClickListener {

    public final FileListAdapter adapter;
    public final int position;

    public FileListClickListener(FileListAdapter owner, int position)
    {
        this.adapter = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FolderPickerDialog dialog = (FolderPickerDialog) adapter.listener;
        try {
            // position was fixed at bind time and indexes the dialog's allFileInfo, not the
            // adapter's items.
            FileItem item = dialog.allFileInfo.get(position);
            ArrayList<CheckBox> boxes = dialog.CheckedItems;
            // A CheckBox toggles itself before its click listener runs, so the loop below forces
            // it back to checked even when the tap unchecked it.
            CheckBox clicked = (CheckBox) v;
            // Leave only the clicked box checked
            try {
                // Each setChecked(false) also fires that box's check listener, clearing the bound
                // item's selected flag. dirSelection turns true only if the clicked box is in
                // the list.
                for (CheckBox box : boxes) {
                    if (box != clicked) {
                        box.setChecked(false);
                        continue;
                    }
                    box.setChecked(true);
                    dialog.dirSelection = true;
                }
            } catch (Exception e) {
                Toast.makeText(dialog.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (item.isDirectory()) {
                dialog.SelectedFolder = item;
                dialog.selectedFolderPath = dialog.buildPathLabel(item.documentId, false);
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
        }
    }
}
