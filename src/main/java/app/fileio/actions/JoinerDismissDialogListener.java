/*
 * Joiner dialog button handler whose only effect is closing the dialog; the activity given to it
 * is not stored.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;

public class JoinerDismissDialogListener implements DialogInterface.OnClickListener {
    public JoinerDismissDialogListener(JoinerFileIOActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
