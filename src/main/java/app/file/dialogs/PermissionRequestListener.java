/*
 * Dialog listener that, whichever button is pressed, asks the shredder activity for the given
 * permissions; the answer returns to that activity's permission-result callback tagged with
 * request code 78231.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

import java.util.List;

public class PermissionRequestListener implements DialogInterface.OnClickListener
{
    private final ShredderActivity activity;
    private final List permissions;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.requestPermissions(
                (String[]) permissions.toArray(new String[permissions.size()]), 78231);
    }

    public PermissionRequestListener(ShredderActivity activity, List permissions)
    {
        this.activity = activity;
        this.permissions = permissions;
    }
}
