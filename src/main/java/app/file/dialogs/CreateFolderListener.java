/*
 * Creates a subfolder with the typed name inside target's folder through its DocumentFile. Nothing
 * is created when no name was typed or when a child with that name already exists; each case shows
 * a message. Afterwards target is reloaded.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

import app.model.FileItem;

public class CreateFolderListener implements View.OnClickListener {

	public final FileManActivity activity;
	public final Dialog dialog;
	public final EditText input;
	public final FileItem target;
	
	public CreateFolderListener(FileManActivity activity, Dialog dialog,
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
			FileManActivity.showMessage(activity, activity, "Did not enter a folder name!");
			dialog.dismiss();
			return;
		}
			
		// findFile matches any child, file or folder, with this exact name.
		if (target.documentFile.findFile(newName) == null)
			target.documentFile.createDirectory(newName);
		else
			FileManActivity.showMessage(activity, activity, "There is a file / folder with same name exists at this location!");

		// The reload runs whether or not the folder was created.
		activity.loadFolder(target);
	}
}
