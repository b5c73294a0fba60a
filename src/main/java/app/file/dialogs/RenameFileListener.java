/*
 * Renames renameTarget to the text typed in input. Afterwards the file manager always returns to
 * normal browsing: the dialog closes, the bars are hidden, selection mode ends, the current folder
 * is reloaded and the selection is cleared. Nothing is renamed when the text is empty, equals the
 * current name, or is already taken by a child of currentFolder.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

import androidx.documentfile.provider.DocumentFile;

public class RenameFileListener implements View.OnClickListener {
    public final FileManActivity activity;
    public final EditText input;
    public final DocumentFile renameTarget;
    public final Dialog dialog;

    public RenameFileListener(FileManActivity activity, EditText input,
                              DocumentFile renameTarget, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.renameTarget = renameTarget;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String rename = input.getText().toString();
        if(!rename.equals("")) {
            // Typing the current name skips the rename without a message but still runs the reset
            // below.
            if(!rename.equals(renameTarget.getName())) {
                // The clash check searches activity.currentFolder for a child with the new name
                // and shows a long toast if one is found.
                if (activity.currentFolder.documentFile.findFile(rename) == null) {
                    // renameTo returns false on failure, which becomes an error message, and the
                    // reset still follows.
                    if(!renameTarget.renameTo(rename))
                        FileManActivity.showMessage(activity, activity, "Error renaming file.");
                } else
                    Toast.makeText(activity, "There is a file or folder with same name exists at this location!", Toast.LENGTH_LONG).show();
            }
            // Both branches reset the selection and hide the selection toolbar and menu.
            dialog.dismiss();
            activity.actionsLayout.setVisibility(View.INVISIBLE);
            activity.counterLayout.setVisibility(View.INVISIBLE);
            activity.selectionMode = false;
            activity.loadFolder(activity.currentFolder);
            activity.selectedItems.clear();
            // Clearing the ABOVE anchor with 0 and setting the params again lets the list take the
            // room the hidden bars used.
            activity.defaultParams.addRule(RelativeLayout.ABOVE, 0);
            activity.mainList.setLayoutParams(activity.defaultParams);
            // selectedItems was cleared above, so this shows 0.
            activity.counterView.setText(String.format("%01d", activity.selectedItems.size()));
        } else {
            // The empty-name path shows its message and then runs the same reset as the other
            // branch.
            FileManActivity.showMessage(activity, activity, "Did not enter a name!");
            dialog.dismiss();
            activity.actionsLayout.setVisibility(View.INVISIBLE);
            activity.counterLayout.setVisibility(View.INVISIBLE);
            activity.selectionMode = false;
            activity.loadFolder(activity.currentFolder);
            activity.selectedItems.clear();
            activity.defaultParams.addRule(RelativeLayout.ABOVE, 0);
            activity.mainList.setLayoutParams(activity.defaultParams);
            activity.counterView.setText(String.format("%01d", activity.selectedItems.size()));
        }
    }
}
