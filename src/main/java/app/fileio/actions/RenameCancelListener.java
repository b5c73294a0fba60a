package app.fileio.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

/**
 * Cancels the rename dialog without renaming anything and leaves selection mode.
 */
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
		this.activity.selectionActionBar.setVisibility(View.INVISIBLE);
		this.activity.selectionInfoBar.setVisibility(View.INVISIBLE);
		this.activity.selectionMode = false;
		// Cleared before the count is formatted, so the count text always becomes "0".
		this.activity.selectedFiles.clear();
		this.activity.loadDirectory(this.activity.currentDirectory);
		this.activity.listLayoutParams.addRule(RelativeLayout.ABOVE, 0);
		this.activity.fileListView.setLayoutParams(this.activity.listLayoutParams);
		String size = String.format("%01d", this.activity.selectedFiles.size());
		this.activity.selectedCountText.setText(size);
	}
}
