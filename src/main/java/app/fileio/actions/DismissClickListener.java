/*
 * Closes the given dialog when clicked. The activity argument is accepted but never stored or
 * used.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

public class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissClickListener(RenamerFileIOActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
