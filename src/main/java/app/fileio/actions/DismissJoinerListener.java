/*
 * Joiner dialog button handler that just dismisses the dialog; the constructor takes the activity
 * but keeps nothing.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;

public class DismissJoinerListener implements DialogInterface.OnClickListener {
    public DismissJoinerListener(JoinerFileIOActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
