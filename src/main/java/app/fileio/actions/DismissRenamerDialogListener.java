/*
 * Closes the dialog it is attached to on any button press and changes nothing in the renamer
 * activity.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

public class DismissRenamerDialogListener implements DialogInterface.OnClickListener {

    public DismissRenamerDialogListener(RenamerFileIOActivity activity) {

    }

    public @Override void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
