/*
 * Handler for a dialog shown from SplitterActivity. It reads neither the pressed button's index
 * nor any field, so every button on that dialog gets the same effect.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

public class SplitterFilePermissionDismissListener implements DialogInterface.OnClickListener {
    /**
     * The activity is not kept. Any button just closes the dialog.
     */
    public SplitterFilePermissionDismissListener(final SplitterActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
