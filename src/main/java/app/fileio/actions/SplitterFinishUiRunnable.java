/*
 * Runs at the end of a split to undo SplitterStartUiRunnable. It re-enables the inputs, writes any
 * per-part errors from outputMap into the output text and clears the per-job collections. It then
 * prints a cancelled or done message and resets the job fields.
 */
package app.fileio.actions;

import android.graphics.Color;
import android.view.View;

import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;
import com.TelriBex.FileOpsPro.R;

import java.util.Map;

/**
 * Runnable for splitter returning the UI to the start state after finishing or being cancelled.
 */
public class SplitterFinishUiRunnable implements Runnable {

	private final SplitterFileIOActivity activity;
	private final boolean success;

	public SplitterFinishUiRunnable(final SplitterFileIOActivity activity, final boolean success) {
		this.activity = activity;
		this.success = success;
	}

	@Override
	public void run() {
		activity.splitButton.setText(R.string.splitter_button_split);
		activity.selectFileButton.setEnabled(true);
		activity.selectFolderButton.setEnabled(true);
		activity.clearButton.setEnabled(true);
		activity.targetPartsInput.setEnabled(true);
		activity.destFolderText.setEnabled(true);
		activity.destFolderText.setText(R.string.splitter_label_select_dest_folder);
		activity.processingFileText.setText("");
		activity.processingFileText.setVisibility(View.INVISIBLE);
		activity.processingGif.setVisibility(View.INVISIBLE);
		// Resetting the counter lets the next job's progress start from zero.
		activity.counter = 0;

		// Each failed part's name and error are passed to AppHelpers.appendToList together with
		// filePaths, whose entries are then printed to the output.
		for (Map.Entry<String, String> entryVal : activity.outputMap.entrySet()) {
			AppHelpers.appendToList(new StringBuilder().append(entryVal.getKey()), entryVal.getValue(), activity.filePaths);
		}

		if (activity.filePaths.size() > 0) {
			activity.listBackground.setVisibility(View.INVISIBLE);

			for (String fileError : activity.filePaths) {
				activity.outputText.append(fileError);
			}
		}

		// The per-job collections are emptied only after the errors are printed, so the next split
		// starts with an empty outputMap, which FileSplitTask reads as no failures.
		activity.fileItems.clear();
		activity.outputMap.clear();
		activity.filePaths.clear();

		// success is false when processing had already been cleared before the split task ended,
		// or when the job failed; a failure leaves processing set and shows only its errors.
		if (!success) {
			if (!activity.processing) {
				activity.outputText.append(SplitterFileIOActivity.highlightText("\n --> Job was cancelled\n\n", Color.parseColor("#FF4017")));
			}
		}
		else {
			activity.outputText.append(SplitterFileIOActivity.highlightText("\n --> Job successfully done\n", Color.parseColor("#2196F3")));
			activity.outputText.append(SplitterFileIOActivity.highlightText("\n --> Files can be found at: \n", Color.parseColor("#2196F3")));
			activity.outputText.append(SplitterFileIOActivity.highlightText(AppHelpers.newBuilder(" --> ").append(activity.destFolder).append("\n\n").toString(), Color.parseColor("#2196F3")));
			activity.outputText.append(SplitterFileIOActivity.highlightText("Please remember to retain file names as they are important when joining the files later.\n\n", Color.parseColor("#2196F3")));
		}

		// processing is cleared last, after the messages, because the cancelled check above reads
		// it.
		activity.destFolder = null;
		activity.selectedFile = null;
		activity.processing = false;

		// The scroll is posted rather than called directly, so it runs after the appended text is
		// laid out and lands on the newest line.
		activity.outputScroll.post(new Runnable() {
			@Override
			public void run() {
				activity.outputScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
