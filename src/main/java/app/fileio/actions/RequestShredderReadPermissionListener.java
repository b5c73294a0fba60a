/*
 * Dialog button handler that asks for the listed permissions under request code 96857. That code
 * comes back to the shredder activity's permission-result callback.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivity;

import java.util.List;

public
class RequestShredderReadPermissionListener implements DialogInterface.OnClickListener {
    private final ShredderFileIOActivity activity;
    private final List permissions;

    public RequestShredderReadPermissionListener(ShredderFileIOActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List is copied into a String array of the same length, as requestPermissions
        // requires.
        activity.requestPermissions((String[])permissions.toArray(new String[permissions.size()])
                , 96857);
    }
}
