/*
 * File-IO renamer rule handler that leaves all the logic to checkOnlyId. The activity's
 * ruleCheckBoxes is read at the moment of the click, not stored when the listener is built.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

public class NewNameRuleClickListener implements View.OnClickListener {
    private final RenamerFileIOActivity activity;
    public NewNameRuleClickListener(RenamerFileIOActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
        // The toolbar and menu listeners use the same logic. Each one passes the clicked view's id
        // and the rule checkbox list to checkOnlyId.
        RenamerFileIOActivity.checkOnlyId(activity, activity.ruleCheckBoxes, v.getId());
    }
}
