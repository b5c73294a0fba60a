/*
 * Dialog button handler that asks the system for the listed permissions. It tags the request with
 * code 96857, which reaches the activity's permission-result callback unchanged.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;

import java.util.List;

public class RequestJoinerPermissionsListener implements DialogInterface.OnClickListener {
    private final JoinerFileIOActivity activity;
    private final List permissions;

    public RequestJoinerPermissionsListener(JoinerFileIOActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List is turned into a String array of equal size for requestPermissions.
        activity.requestPermissions((String[])permissions.toArray(new String[permissions.size()])
                , 96857);
    }
}
