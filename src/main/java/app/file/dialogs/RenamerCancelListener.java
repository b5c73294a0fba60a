/*
 * Dialog button listener that only dismisses its dialog; the RenamerActivity given to the
 * constructor is not stored.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class RenamerCancelListener implements DialogInterface.OnClickListener {

    public RenamerCancelListener(RenamerActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
