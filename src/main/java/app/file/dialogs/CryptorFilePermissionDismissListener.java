/*
 * Button handler for a dialog opened from CryptorActivity. The pressed button's index is never
 * read and nothing is stored, so one instance can serve every button.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;

public class CryptorFilePermissionDismissListener implements DialogInterface.OnClickListener {
    public CryptorFilePermissionDismissListener(final CryptorActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // The activity is not kept. Any button just closes the dialog.
        dialog.dismiss();
    }
}
