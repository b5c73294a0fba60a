/*
 * Turns the stored permission names into one runtime request on SplitterActivity when the dialog
 * button is tapped. It uses the same request code, 78231, as the Cryptor file variant.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

import java.util.List;

public class SplitterFilePermissionListener implements DialogInterface.OnClickListener {
    public final SplitterActivity activity;
    /**
     * Only read inside onClick, so the list must still hold the wanted names when the user taps.
     */
    public final List<String> permissions;

    public SplitterFilePermissionListener(SplitterActivity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Asks for every listed permission at once. 78231 comes back as the request code in
        // onRequestPermissionsResult. Activity.requestPermissions needs API 23.
        activity.requestPermissions(
                permissions.toArray(new String[permissions.size()]), 78231);
    }
}
