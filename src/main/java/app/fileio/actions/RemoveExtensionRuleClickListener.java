/*
 * Forwards clicks from a file-IO renamer rule box to checkOnlyId. It keeps no selection state;
 * which box stays checked depends only on the clicked view and the activity's current list.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

/**
 * Click handler that passes the clicked view's id and the activity's ruleCheckBoxes to
 * checkOnlyId.
 */
public class RemoveExtensionRuleClickListener implements View.OnClickListener {

	private final RenamerFileIOActivity activity;

	public RemoveExtensionRuleClickListener(final RenamerFileIOActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		RenamerFileIOActivity.checkOnlyId(activity, activity.ruleCheckBoxes, v.getId());
	}
}
