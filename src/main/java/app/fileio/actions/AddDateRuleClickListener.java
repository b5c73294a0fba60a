/*
 * Renamer click handler for the file-IO screen. The clicked view's id, not this class, decides
 * which rule box stays checked, and ruleCheckBoxes is read from the activity on every click.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

public class AddDateRuleClickListener implements View.OnClickListener {
    private final RenamerFileIOActivity activity;
    public AddDateRuleClickListener(RenamerFileIOActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
        // The toolbar and action listeners use the same logic. Each one passes the clicked view's
        // id to checkOnlyId.
        RenamerFileIOActivity.checkOnlyId(activity, activity.ruleCheckBoxes, v.getId());
    }
}
