/*
 * Cuts one file into a fixed number of parts on a worker thread by copying byte ranges of the
 * source channel into new files in the output folder. For each part it posts the part number to
 * workHandler, copies one range and records any copy error in the activity's outputMap under the
 * part name. On success it bumps the shared counter and reports through uiHandler. Clearing the
 * activity's processing flag stops the work between parts, and SplitterFinishUiRunnable is posted
 * at the end with the outcome.
 */
package app.fileio.actions;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileSplitTask implements Runnable {

	private final SplitterFileIOActivity activity;
	private final ExtendedFile source;
	private final int partCount;
	private final ExtendedFile outputDir;

	public FileSplitTask(final SplitterFileIOActivity activity, final ExtendedFile source, final int partCount, final ExtendedFile outputDir) {
		this.activity = activity;
		this.source = source;
		this.partCount = partCount;
		this.outputDir = outputDir;
	}

	@Override
	public void run() {
		boolean failed = false;
		try {
			RandomAccessFile sourceRaf = new RandomAccessFile(source, "r");
			double sourceFileSize = source.length();
			// Every part but the last gets the floor of size / parts bytes; for example, 1000
			// bytes in 3 parts gives 333 each.
			double readLength = Math.floor(sourceFileSize / partCount);
			// The last part takes the remainder, so 1000 - 2 * 333 = 334 and no byte is dropped.
			double lastPartLength = sourceFileSize - (partCount - 1) * readLength;
			double pos = 0;

			for (int i = 1; i <= partCount; i++) {

				if (!activity.processing) {
					break;
				}

				// Part files are named <source name>T<total parts>P<part index>
				String partNum = "T" + String.format("%03d", partCount) + "P" + String.format("%03d", i);
				File output = new ExtendedFile(outputDir, source.getName() + partNum);
				// Every part reads through the single channel of sourceRaf, so its position is set
				// explicitly before each copy.
				FileChannel sourceChannel = sourceRaf.getChannel();
				final int index = i;

				activity.workHandler.post(new Runnable() {
					@Override
					public void run() {
						activity.processingFileText.setText(AppHelpers.newBuilder("Generating part # ").append(index).toString());
					}
				});

				if (i == partCount) {

					try (RandomAccessFile partFile = new RandomAccessFile(output, "rw");
						 FileChannel partChannel = partFile.getChannel()){
						// transferFrom writes at offset 0 of the part file but reads from the
						// source channel's current position, which is why the seek comes first.
						sourceChannel.position(((long) pos));
						partChannel.transferFrom(sourceChannel, 0, ((long) lastPartLength));
					}
					catch (Exception e) {
						String partError = "\nError: " + SplitterFileIOActivity.exceptionMessage(activity, e);
						if (!activity.outputMap.containsKey(output.getName())) {
							activity.outputMap.put(output.getName(), partError);
						}
					}
				}
				else {
					try (RandomAccessFile partFile = new RandomAccessFile(output, "rw");
						 FileChannel partChannel = partFile.getChannel()){
						sourceChannel.position(((long) pos));
						partChannel.transferFrom(sourceChannel, 0, ((long) readLength));
					}
					catch (Exception e) {
						String partError = "\nError: " + SplitterFileIOActivity.exceptionMessage(activity, e);
						if (!activity.outputMap.containsKey(output.getName())) {
							activity.outputMap.put(output.getName(), partError);
						}
					}
				}
				// pos advances by the base length even after a failed copy, so later parts still
				// start at their own offsets; with 333 bytes per part it goes 0, 333, 666.
				pos += readLength;

				final String partName = output.getName();
				// Counter and the "Generated successfully" line are updated only when the copy did
				// not throw; failures appear only through outputMap.
				if (!activity.outputMap.containsKey(partName)) {
					activity.counter++;

					activity.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							activity.outputText.append(partName + " Generated successfully\n");
							activity.progressBar.setProgress(activity.counter);
						}
					});
				}
			}

			sourceRaf.close();
		}
		catch (Exception e) {
			// An error opening or reading the source abandons the remaining parts and is shown as
			// a toast on the UI thread.
			failed = true;
			final String message = e.getMessage();
			activity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					activity.showToast(message);
				}
			});
		}

		// False when processing was cleared, the job threw, or a part's copy failed.
		final boolean success = activity.processing && !failed && activity.outputMap.isEmpty();

		activity.uiHandler.post(new SplitterFinishUiRunnable(activity, success));
	}
}
