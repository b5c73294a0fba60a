/*
 * Click handler that closes the dialog passed to its constructor whenever the attached view is
 * tapped, and touches no activity state.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class CloseDialogListener implements View.OnClickListener {

	private final Dialog dialog;

	public CloseDialogListener(final FileIOManActivity activity, final Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View v) {
		dialog.dismiss();
	}
}
