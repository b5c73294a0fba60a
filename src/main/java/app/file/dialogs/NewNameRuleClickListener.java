/*
 * Renamer rule click handler. It keeps the activity and, on each click, hands the live
 * ruleCheckBoxes list to selectOnlyCheckBox, which does the actual choosing.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class NewNameRuleClickListener implements View.OnClickListener {
    public final RenamerActivity activity;

    public NewNameRuleClickListener(RenamerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is what selectOnlyCheckBox receives, so one listener serves every
        // box in ruleCheckBoxes.
        RenamerActivity.selectOnlyCheckBox(activity, activity.ruleCheckBoxes, v.getId());
    }
}
