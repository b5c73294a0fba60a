package app.file.dialogs;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

public class SplitterDismissListener2 implements DialogInterface.OnClickListener {
    /**
     * The activity is not kept. Any button just closes the dialog.
     */
    public SplitterDismissListener2(final SplitterActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
