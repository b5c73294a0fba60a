package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class RenamerClickListener5 implements View.OnClickListener {
    public final RenamerActivity activity;

    public RenamerClickListener5(RenamerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Same as RenamerClickListener: clicked view's id and ruleCheckBoxes go to
        // selectOnlyCheckBox.
        RenamerActivity.selectOnlyCheckBox(activity, activity.ruleCheckBoxes, v.getId());
    }
}
