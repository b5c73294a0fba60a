/*
 * Folder-permission counterpart of the splitter file-IO dismiss handler. Neither the which
 * argument nor any field is read during onClick.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

/**
 * Dialog button handler that only dismisses the dialog; the activity argument is never stored.
 */
public class SplitterFolderPermissionDismissListener implements DialogInterface.OnClickListener {

	public SplitterFolderPermissionDismissListener(final SplitterFileIOActivity activity) {
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
