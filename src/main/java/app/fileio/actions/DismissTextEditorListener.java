/*
 * Text editor dialog button handler that just dismisses the dialog; the activity argument is
 * accepted and ignored.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

public class DismissTextEditorListener implements DialogInterface.OnClickListener {
    public DismissTextEditorListener(FileIOTextEditorActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
