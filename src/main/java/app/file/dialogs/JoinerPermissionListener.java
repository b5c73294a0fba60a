/*
 * On a dialog button click, asks JoinerActivity to request every permission in the stored list
 * under request code 78231, so the answer arrives in that activity's permission result callback.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

import java.util.List;

public class JoinerPermissionListener implements DialogInterface.OnClickListener{
    public final JoinerActivity activity;
    public final List permissions;

    public JoinerPermissionListener(JoinerActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is raw, so the toArray result needs the cast, and a non-String element makes
        // toArray throw ArrayStoreException.
        activity.requestPermissions((String[])this.permissions.toArray(new String[this.permissions.size()]), 78231);
    }
}
