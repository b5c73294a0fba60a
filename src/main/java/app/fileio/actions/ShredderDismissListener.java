/*
 * Shredder dialog button handler that only dismisses the dialog; the activity passed in is not
 * kept.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivity;

public
class ShredderDismissListener implements DialogInterface.OnClickListener {
    public ShredderDismissListener(ShredderFileIOActivity activity) {
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
