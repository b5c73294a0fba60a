/*
 * Cancels a rename by closing the dialog and leaving selection mode on the file manager screen.
 * The action and counter bars are hidden, the selection is emptied, the current folder is
 * reloaded, and the main list's ABOVE anchor is cleared.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

public class CancelRenameListener implements View.OnClickListener {
    public final FileManActivity activity;
    public final Dialog dialog;

    public CancelRenameListener(FileManActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.actionsLayout.setVisibility(View.INVISIBLE);
        activity.counterLayout.setVisibility(View.INVISIBLE);
        activity.selectionMode = false;
        activity.selectedItems.clear();
        activity.loadFolder(activity.currentFolder);
        // An anchor id of 0 clears the ABOVE rule, and the params are set on mainList again so the
        // change takes effect.
        activity.defaultParams.addRule(RelativeLayout.ABOVE, 0);
        activity.mainList.setLayoutParams(activity.defaultParams);
        // The selection was cleared above, so the counter shows 0.
        activity.counterView.setText(String.format("%01d", activity.selectedItems.size()));
    }
}
