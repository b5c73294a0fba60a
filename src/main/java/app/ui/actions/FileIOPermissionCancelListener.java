/*
 * Dismisses the dialog it is attached to and does nothing else; the constructor takes the activity
 * but keeps no reference to it.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.MainActivity;

/**
 * Cancel button of the mode 1 rationale dialog. It only dismisses and requests nothing.
 */
public class FileIOPermissionCancelListener implements DialogInterface.OnClickListener {
    public FileIOPermissionCancelListener(MainActivity activity){
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
