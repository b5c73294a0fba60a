package app.file.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.FileItem;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

/*
 * Handles clicks on an entry of the path bar: removes the entries after it and opens the clicked item
 */
public class TrimChildClickListener implements View.OnClickListener {
    public final FileManActivity activity;
    public final TextView view;

    public TrimChildClickListener(FileManActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while loading. While processing a click only offers to stop the job.
        if(!activity.loading) {
            if(activity.processing) {
                activity.showCancelProcessingDialog();
            } else {
                LinearLayout parent = (LinearLayout)v.getParent();
                int child = parent.indexOfChild(v);
                // With 5 entries and index 2 clicked, the 2 entries at indexes 3 and 4 are
                // removed. Clicking the last entry does nothing.
                int childrenToRemove = activity.breadcrumbBar.getChildCount() - child - 1;

                // The item comes from the tag of the view given at construction, not from v.
                FileItem clickedItem = (FileItem)view.getTag();

                if(childrenToRemove > 0) {
                    FileManActivity.clearSelectionState(activity);
                    activity.breadcrumbBar.removeViews(child + 1, childrenToRemove);
                    activity.openFolder(clickedItem);
                }
            }
        }
    }
}
