/*
 * Closes the given dialog when the view is clicked. The renamer passed in is not kept.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class CloseDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public CloseDialogListener(RenamerActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
