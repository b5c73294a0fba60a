/*
 * Handles the confirm tap of a new-file dialog. It closes the dialog, reads the typed name and
 * creates an empty file of that name inside the given folder. A name clash or failure is reported
 * as a toast, and the folder is then reloaded so the list shows the result.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.fileio.file.ExtendedFile;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

import java.io.File;
import java.io.IOException;

public class CreateFileListener implements View.OnClickListener {

	private final FileIOManActivity activity;
	private final Dialog dialog;
	private final EditText nameField;
	private final ExtendedFile parentDir;

	public CreateFileListener(FileIOManActivity activity, Dialog dialog, EditText nameField, ExtendedFile parentDir) {
		this.activity = activity;
		this.dialog = dialog;
		this.nameField = nameField;
		this.parentDir = parentDir;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		String newFileNameS = this.nameField.getText().toString();

		// An empty name creates nothing and skips the folder reload.
		if (!newFileNameS.equals("")) {
			File newFile = new ExtendedFile(parentDir, newFileNameS);

			if (!newFile.exists()) {
				try {
					// A false return from createNewFile and an IOException each end in a toast,
					// and only the exception's own message is shown.
					if (!newFile.createNewFile()){
						FileIOManActivity.showToast(activity, activity, "Error, Permission might be denied.");
					}
				} catch (IOException e) {
					FileIOManActivity.showToast(activity, activity, e.getMessage());
				}
			}
			else {
				FileIOManActivity.showToast(activity, activity, "There is a file / folder with same name exists at this location!");
			}

			this.activity.loadFolder(parentDir);
		}
		else {
			FileIOManActivity.showToast(activity, activity, "Did not enter a name!");
			this.dialog.dismiss();
		}
	}
}
