/*
 * Dialog button listener that only dismisses its dialog; the ShredderActivity passed to the
 * constructor is not kept.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

public class ShredderDismissListener implements DialogInterface.OnClickListener {

    public ShredderDismissListener(ShredderActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
