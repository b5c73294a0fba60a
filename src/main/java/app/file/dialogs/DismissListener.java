/*
 * Closes the given dialog when the view is clicked. The activity passed in is not kept.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

public class DismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissListener(FileManActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
