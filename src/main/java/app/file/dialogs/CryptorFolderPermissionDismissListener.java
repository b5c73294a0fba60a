/*
 * Stateless handler for a folder-permission dialog of CryptorActivity. The button index is
 * ignored, so it may be set on positive and negative buttons alike.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;

public class CryptorFolderPermissionDismissListener implements DialogInterface.OnClickListener {
    public CryptorFolderPermissionDismissListener(final CryptorActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // The activity is not kept. Any button just closes the dialog.
        dialog.dismiss();
    }
}
