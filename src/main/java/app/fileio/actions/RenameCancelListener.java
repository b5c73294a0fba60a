/*
 * Cancel handler of the rename dialog. It closes the dialog and leaves selection mode by hiding
 * the action and counter bars, clearing the selected files and reloading the current folder.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class RenameCancelListener implements View.OnClickListener {

	private final FileIOManActivity activity;
	private final Dialog dialog;

	public RenameCancelListener(FileIOManActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		this.activity.actionsLayout.setVisibility(View.INVISIBLE);
		this.activity.counterLayout.setVisibility(View.INVISIBLE);
		this.activity.isSelecting = false;
		this.activity.selectedFiles.clear();
		this.activity.loadFolder(this.activity.currentDir);
		// An anchor of 0 clears the ABOVE rule on the list's params, and setting the params again
		// makes the change take effect.
		this.activity.mainListParams.addRule(RelativeLayout.ABOVE, 0);
		this.activity.mainListLayout.setLayoutParams(this.activity.mainListParams);
		String size = String.format("%01d", this.activity.selectedFiles.size());
		this.activity.counterText.setText(size);
	}
}
