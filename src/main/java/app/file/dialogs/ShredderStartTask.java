package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;

/**
 * Locks the shredder controls and turns the shred button into Cancel. ShredderFinishTask
 * re-enables them and restores the label.
 */
public class ShredderStartTask implements Runnable {

    public final ShredderActivity activity;

    public ShredderStartTask(ShredderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.btnShred.setText("Cancel");
        activity.btnClear.setEnabled(false);
        activity.btnOptions.setEnabled(false);
        activity.btnSelectFiles.setEnabled(false);
        activity.btnSelectFolder.setEnabled(false);
        activity.progressIndicator.setVisibility(View.VISIBLE);
        activity.currentFileText.setVisibility(View.VISIBLE);
    }
}
