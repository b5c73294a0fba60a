/*
 * Closes the dialog it is attached to when any of its buttons is pressed, leaving the text
 * editor's state untouched.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

public class DismissEditorDialogListener implements DialogInterface.OnClickListener {

    public DismissEditorDialogListener(FileIOTextEditorActivity activity) {

    }

    public @Override void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
