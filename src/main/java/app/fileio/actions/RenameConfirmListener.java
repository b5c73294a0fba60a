/*
 * Confirm handler of the rename dialog. It renames the chosen file inside the activity's current
 * folder to the typed name. Whatever the outcome, it then closes the dialog, leaves selection mode
 * and reloads the folder. A name clash, a failed rename or an empty name is reported with a toast,
 * and the reset steps match those of the cancel handler.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.fileio.file.ExtendedFile;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

import java.io.File;

public class RenameConfirmListener implements View.OnClickListener {

	private final FileIOManActivity activity;
	private final EditText nameField;
	private final ExtendedFile file;
	private final Dialog dialog;

	public RenameConfirmListener(FileIOManActivity activity, EditText nameField, ExtendedFile file, Dialog dialog) {
		this.activity = activity;
		this.nameField = nameField;
		this.file = file;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String newFileNameS = this.nameField.getText().toString();
		if (!newFileNameS.equals("")) {
			// Typing the file's current name skips the rename but still runs the reset below.
			if (!newFileNameS.equals(this.file.getName())){
				// The target is built in currentDir rather than in the file's own parent, so the
				// file is expected to live in the open folder.
				File newFile = new ExtendedFile(this.activity.currentDir, newFileNameS);

				if (!newFile.exists()) {
					// renameTo signals failure by returning false, which is turned into a toast.
					if (!this.file.renameTo(newFile)){
						FileIOManActivity.showToast(activity, activity, "Error, Permission might be denied.");
					}
				}
				else {
					Toast.makeText(this.activity, "There is a file or folder with same name exists at this location!", Toast.LENGTH_LONG).show();
				}
			}

			this.dialog.dismiss();
			this.activity.actionsLayout.setVisibility(View.INVISIBLE);
			this.activity.counterLayout.setVisibility(View.INVISIBLE);
			this.activity.isSelecting = false;
			this.activity.loadFolder(this.activity.currentDir);
			this.activity.selectedFiles.clear();
			this.activity.mainListParams.addRule(RelativeLayout.ABOVE, 0);
			this.activity.mainListLayout.setLayoutParams(this.activity.mainListParams);
			// selectedFiles was just cleared, so the counter shows 0 here.
			String size = String.format("%01d", this.activity.selectedFiles.size());
			this.activity.counterText.setText(size);
		}
		else {
			FileIOManActivity.showToast(activity, activity, "Did not enter a name!");
			this.dialog.dismiss();
			this.activity.actionsLayout.setVisibility(View.INVISIBLE);
			this.activity.counterLayout.setVisibility(View.INVISIBLE);
			this.activity.isSelecting = false;
			this.activity.loadFolder(this.activity.currentDir);
			this.activity.selectedFiles.clear();
			this.activity.mainListParams.addRule(RelativeLayout.ABOVE, 0);
			this.activity.mainListLayout.setLayoutParams(this.activity.mainListParams);
			String size = String.format("%01d", this.activity.selectedFiles.size());
			this.activity.counterText.setText(size);
		}
	}
}
