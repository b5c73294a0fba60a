/*
 * Dialog button handler whose only action is to dismiss the clicked dialog; the activity argument
 * is ignored.
 */
package app.fileio.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;

public class CryptorDismissListener implements DialogInterface.OnClickListener {
    public CryptorDismissListener(CryptorFileIOActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
