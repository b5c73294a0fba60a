/*
 * Closes the dialog whichever button is pressed. The editor passed in is not stored.
 */
package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

public class DialogDismissListener implements DialogInterface.OnClickListener {

    public DialogDismissListener(TextEditorActivity editor) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
