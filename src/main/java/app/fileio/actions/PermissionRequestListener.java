package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

import java.util.List;

/**
 * Dialog button handler that asks for the listed permissions; the list must contain only
 * strings.
 */
public class PermissionRequestListener implements DialogInterface.OnClickListener {

	private final SplitterFileIOActivity activity;
	private final List permissions;

	public PermissionRequestListener(final SplitterFileIOActivity activity, final List permissions) {
		this.activity = activity;
		this.permissions = permissions;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The activity's permission result callback receives 96863 as the request code.
		activity.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), 96863);
	}
}
