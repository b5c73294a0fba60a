/*
 * Handles taps on a breadcrumb entry. Unless a folder is loading or a task is running, it removes
 * every breadcrumb after the tapped one and opens the folder stored in the tag view's tag.
 */
package app.fileio.actions;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fileio.file.ExtendedFile;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;

public class FileTagClickListener implements View.OnClickListener {

	private final FileIOManActivity activity;
	private final TextView tagView;

	public FileTagClickListener(final FileIOManActivity activity, final TextView tagView) {
		this.activity = activity;
		this.tagView = tagView;
	}

	@Override
	public void onClick(final View v) {
		// Taps are ignored while a folder loads, and while a task runs they ask whether to stop it
		// instead of navigating.
		if (activity.isLoading) {
			return;
		}
		if (activity.isProcessing) {
			activity.showCancelProcessingDialog();
			return;
		}

		final LinearLayout parentLayout = (LinearLayout) v.getParent();
		int index = parentLayout.indexOfChild(v);
		int childCount = activity.breadcrumbLayout.getChildCount();
		// The index is taken in v's parent but the count comes from breadcrumbLayout, so v must
		// sit in that layout; for example, with 5 crumbs and index 2, lastIndex is 2 and views 3
		// and 4 are removed.
		int lastIndex = childCount - index - 1;
		ExtendedFile tagPath = (ExtendedFile) tagView.getTag();

		// Tapping the last crumb leaves lastIndex at 0, so nothing is reset or reopened.
		if (lastIndex > 0) {
			FileIOManActivity.resetActionState(activity);
			activity.breadcrumbLayout.removeViews(index + 1, lastIndex);
			activity.openDirectory(tagPath);
		}
	}
}
