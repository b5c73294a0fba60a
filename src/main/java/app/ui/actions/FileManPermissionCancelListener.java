/*
 * Click handler that only closes its dialog; the activity passed to the constructor is ignored, so
 * nothing is kept between clicks.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.MainActivity;

/**
 * Cancel button of the mode 2 rationale dialog. It only dismisses and requests nothing.
 */
public class FileManPermissionCancelListener implements DialogInterface.OnClickListener {
    public FileManPermissionCancelListener(MainActivity activity){
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
