/*
 * Renamer rule handler with no logic of its own. Which box ends up chosen rests on the clicked
 * view's id and selectOnlyCheckBox, read against the activity's list at click time.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class RemoveTextRuleClickListener implements View.OnClickListener {
    public final RenamerActivity activity;

    public RemoveTextRuleClickListener(RenamerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Same as AddTextRuleClickListener: clicked view's id and ruleCheckBoxes go to
        // selectOnlyCheckBox.
        RenamerActivity.selectOnlyCheckBox(activity, activity.ruleCheckBoxes, v.getId());
    }
}
