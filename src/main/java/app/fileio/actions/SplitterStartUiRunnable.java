/*
 * Puts the splitter screen into its running state. It disables the file, folder, part-count and
 * clear inputs, relabels the split button with the cancel text, and shows processingFileText and
 * processingGif, all of which SplitterFinishUiRunnable undoes.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;
import com.TelriBex.FileOpsPro.R;

/**
 * Runnable for splitter putting the UI into the running state.
 */
public class SplitterStartUiRunnable implements Runnable {

	private final SplitterFileIOActivity activity;

	public SplitterStartUiRunnable(final SplitterFileIOActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.selectFileButton.setEnabled(false);
		activity.splitButton.setText(R.string.renamer_button_cancel);
		activity.selectFolderButton.setEnabled(false);
		activity.destFolderText.setEnabled(false);
		activity.targetPartsInput.setEnabled(false);
		activity.clearButton.setEnabled(false);
		activity.processingFileText.setVisibility(View.VISIBLE);
		activity.processingGif.setVisibility(View.VISIBLE);
	}
}
