/*
 * Closes its dialog on a button click and does nothing else; the constructor ignores the
 * RenamerActivity it receives.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class RenamerDismissListener implements DialogInterface.OnClickListener {

    public RenamerDismissListener(RenamerActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
