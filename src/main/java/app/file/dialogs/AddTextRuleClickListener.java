/*
 * Holds the renamer activity and forwards every click to its static selectOnlyCheckBox.
 * ruleCheckBoxes is read again on each click, so the listener never keeps its own copy of the
 * list.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class AddTextRuleClickListener implements View.OnClickListener {
    public final RenamerActivity activity;

    public AddTextRuleClickListener(RenamerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view's id and the activity's ruleCheckBoxes to selectOnlyCheckBox.
        RenamerActivity.selectOnlyCheckBox(activity, activity.ruleCheckBoxes, v.getId());
    }
}
