/*
 * Closes the new-folder dialog, reads the typed name and tries to create that folder under
 * parentFolder with ExtendedFile.mkdir. An empty name, a name that is already taken, or a failed
 * mkdir is reported with a toast. After any attempt with a non-empty name, the activity reloads
 * parentFolder.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

import app.fileio.file.ExtendedFile;

public class CreateFolderClickListener implements View.OnClickListener {
    private final FileIOManActivity activity;
    private final Dialog dialog;
    private final EditText nameField;
    private final ExtendedFile parentFolder;

    public CreateFolderClickListener(FileIOManActivity activity, Dialog dialog, EditText nameField, ExtendedFile parentFolder) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameField = nameField;
        this.parentFolder = parentFolder;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        String name = nameField.getText().toString();

        // Only the exact empty string is rejected, so a name made only of spaces still goes on to
        // mkdir.
        if (!name.equals("")) {
            ExtendedFile file = new ExtendedFile(parentFolder, name);
            // An existing file or folder of that name blocks creation, so nothing is overwritten.
            if (!file.exists()) {
                if (!file.mkdir()) FileIOManActivity.showToast(activity, activity, "Error, Permission might be denied.");
            }
            else FileIOManActivity.showToast(activity, activity, "There is a file / folder with same " +
                        "name exists at this location!");

            // Runs whether creation succeeded or failed, so the listing is refreshed even after an
            // error toast.
            activity.loadFolder(parentFolder);
        }
        else {
            FileIOManActivity.showToast(activity, activity, "Did not enter a folder name!");
            dialog.dismiss();
        }
    }
}
