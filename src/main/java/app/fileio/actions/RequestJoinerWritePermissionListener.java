/*
 * Dialog button handler that requests the listed permissions with code 96863, the same code the
 * cryptor write variant uses. The activity's permission-result callback gets that code back.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;

import java.util.List;

public class RequestJoinerWritePermissionListener implements DialogInterface.OnClickListener {
    private final JoinerFileIOActivity activity;
    private final List permissions;

    public RequestJoinerWritePermissionListener(JoinerFileIOActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List is copied into a String array sized to it, the form requestPermissions
        // takes.
        activity.requestPermissions((String[])permissions.toArray(new String[permissions.size()])
                , 96863);
    }
}
