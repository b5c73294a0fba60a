/*
 * Stateless dialog button handler for SplitterFileIOActivity. The pressed button's index is
 * ignored, so the same instance may back any button of the dialog.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

/**
 * The activity argument is ignored. A click only dismisses the dialog.
 */
public class SplitterFilePermissionDismissListener implements DialogInterface.OnClickListener {
    public SplitterFilePermissionDismissListener(SplitterFileIOActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
