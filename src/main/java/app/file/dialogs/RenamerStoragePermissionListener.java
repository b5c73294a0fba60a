/*
 * On a dialog button click, asks RenamerActivity to request the stored permissions under request
 * code 78463, which keeps this result apart from the 78231 request of the single-permission
 * listener.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.List;

public class RenamerStoragePermissionListener implements DialogInterface.OnClickListener{
    public final RenamerActivity activity;
    public final List permissions;

    public RenamerStoragePermissionListener(RenamerActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast is needed because the list is raw, and a non-String element makes toArray throw
        // ArrayStoreException.
        activity.requestPermissions((String[])this.permissions.toArray(new String[this.permissions.size()]), 78463);
    }
}
