/*
 * Dialog button handler that requests every permission in the list. The request carries code
 * 96863, which the activity's permission-result callback receives.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.util.List;

public class RequestRenamerPermissionsListener implements DialogInterface.OnClickListener {
    private final RenamerFileIOActivity activity;
    private final List permissions;

    public RequestRenamerPermissionsListener(RenamerFileIOActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List becomes a String array of matching size for requestPermissions.
        activity.requestPermissions((String[])permissions.toArray(new String[permissions.size()])
                , 96863);
    }
}
