/*
 * Dialog button listener that only dismisses its dialog; the JoinerActivity passed to the
 * constructor is not kept.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

public class JoinerCancelListener implements DialogInterface.OnClickListener {

    public JoinerCancelListener(JoinerActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
