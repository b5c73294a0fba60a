/*
 * Dialog button handler that requests the listed runtime permissions for the renamer activity.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.util.List;

public class RequestPermissionListener implements DialogInterface.OnClickListener {
    public final RenamerFileIOActivity activity;
    public final List permissions;

    public RequestPermissionListener(RenamerFileIOActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public @Override void onClick(DialogInterface dialog, int which) {
        // The list is copied into the String array that requestPermissions expects. The result
        // comes back to the activity's onRequestPermissionsResult with this same request code.
        activity.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), 96857);
    }

}
