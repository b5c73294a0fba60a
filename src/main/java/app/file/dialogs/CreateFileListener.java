/*
 * Creates an empty document with the typed name inside target's folder through its DocumentFile.
 * Nothing is created when no name was typed or when a child with that name already exists; each
 * case shows a message. Afterwards target is reloaded so the list shows the result.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

import app.model.FileItem;

public class CreateFileListener implements View.OnClickListener {
    public final FileManActivity activity;
    public final Dialog dialog;
    public final EditText input;
    public final FileItem target;

    public CreateFileListener(FileManActivity activity, Dialog dialog,
                              EditText input, FileItem target) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        String newName = input.getText().toString();
        if (newName.equals("")) {
            FileManActivity.showMessage(activity, activity, "Did not enter a name!");
            dialog.dismiss();
            return;
        }

        if (target.documentFile.findFile(newName) == null)
            target.documentFile.createFile("*/*", newName);
        else
            FileManActivity.showMessage(activity, activity,
                    "There is a file / folder with same name exists at this location!");

        // The reload runs after a success and after the clash message alike.
        activity.loadFolder(target);
    }
}
