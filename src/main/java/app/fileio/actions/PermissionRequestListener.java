package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

import java.util.List;

/**
 * Dialog button handler that asks for the permissions held in files; the list must contain only
 * strings.
 */
public class PermissionRequestListener implements DialogInterface.OnClickListener {

	private final SplitterFileIOActivity activity;
	private final List files;

	public PermissionRequestListener(final SplitterFileIOActivity activity, final List files) {
		this.activity = activity;
		this.files = files;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The activity's permission result callback receives 96863 as the request code.
		activity.requestPermissions((String[]) files.toArray(new String[files.size()]), 96863);
	}
}
