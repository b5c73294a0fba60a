/*
 * Closes its dialog on a button click and does nothing else; the constructor ignores the
 * JoinerActivity it receives.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

public class JoinerDismissListener implements DialogInterface.OnClickListener {

    public JoinerDismissListener(JoinerActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
