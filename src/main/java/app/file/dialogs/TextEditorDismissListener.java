/*
 * Closes its dialog on a button click and does nothing else; the constructor ignores the
 * TextEditorActivity it receives.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

public class TextEditorDismissListener implements DialogInterface.OnClickListener {

    public TextEditorDismissListener(TextEditorActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
