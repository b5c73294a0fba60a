/*
 * Splits one source document into `to` numbered parts inside a destination folder. It reads
 * through a FileChannel on the document's descriptor and copies each byte range into a newly
 * created part with transferFrom. It shares state with the screen through activity fields:
 * isSplitting is checked before each part, isPaused and pendingValues record failures, and
 * pendingCount drives the progress bar. Screen updates are posted as Runnables, and
 * SplitterFinishTask is posted once the loop ends or throws.
 */
package app.file.dialogs;

import android.os.ParcelFileDescriptor;

import app.model.FileItem;
import app.util.AppHelpers;
import androidx.documentfile.provider.DocumentFile;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class SplitterSplitTask implements Runnable {
    public final SplitterActivity activity;
    public final FileItem source;
    /**
     * Number of parts to produce; with 0 or less the loop runs no times and no part is created.
     */
    public final int to;
    public final FileItem destination;

    public SplitterSplitTask(SplitterActivity activity, FileItem source, int to, FileItem destination) {
        this.activity = activity;
        this.source = source;
        this.to = to;
        this.destination = destination;
    }

    @Override
    public void run() {
        final FileChannel input;

        // The source descriptor is closed when the try ends, whether the split finished or threw.
        try (ParcelFileDescriptor pfd =  activity.getContentResolver().
                    openFileDescriptor(source.documentFile.getUri(), "r")) {

            // A null descriptor throws here, and the outer catch turns that into a stopped job.
            Objects.requireNonNull(pfd);
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream inputStream = new FileInputStream(fd);
            input = inputStream.getChannel();

            double fileSize = source.documentFile.length();
            // Every part but the last gets the floor of size/to bytes; e.g. 10 bytes in 3 parts
            // gives pieces of 3, 3 and 4.
            double piece_size = Math.floor(fileSize / to);
            double lastPiece_size = fileSize - ((to - 1) * piece_size);
            // Byte offset in the source where the current part begins, advanced by piece_size
            // after each part.
            double startLoc = 0;

            // Parts are numbered from 1. Once isSplitting turns false, the remaining iterations do
            // nothing, so the rest of the parts are skipped.
            for(int i = 1; i <= to; i++) {
                if(activity.isSplitting){
                    // The name is the source name, the zero-padded part total and the part number,
                    // e.g. part 2 of 12 of data.bin becomes data.binT012P002.
                    String outName = source.name + "T" + String.format("%03d", to) + "P" + String.format("%03d", i);

                    DocumentFile testDoc = destination.documentFile.findFile(outName);

                    // An existing entry with that name stops the split. The loop breaks, isPaused
                    // keeps the finish task from reporting success, and the name's error is
                    // recorded only once.
                    if(testDoc != null){
                        activity.isPaused = true;
                        final String outFileName = testDoc.getName();
                        String error = "\nError: There is a file / folder with same name exists at this location!\n";

                        if(!activity.pendingValues.containsKey(outFileName)){
                            activity.pendingValues.put(outFileName, error);
                        }
                        break;
                    }

                    DocumentFile out = destination.documentFile.createFile("*/*", outName);

                    final FileChannel outChannel;
                    // Copied into a final local so that the posted Runnable captures this part's
                    // number.
                    final int partNumber = i;

                    activity.backgroundHandler.post(new Runnable() {
                        public void run() {
                            activity.processingFileText.setText(AppHelpers.newBuilder("Generating part # ").append(partNumber).toString());
                        }
                    });

                    ParcelFileDescriptor pfd_1 =  activity.getContentResolver().
                            openFileDescriptor(out.getUri(), "rw");

                    // A part that cannot be opened is recorded as an error, not as generated.
                    if (pfd_1 == null) {
                        SplitterActivity.putIfMissing(activity, out.getName(), "\nError: The part could not be opened for writing!\n");
                        activity.isPaused = true;
                    }

                    // The last part copies lastPiece_size instead of piece_size, so the bytes that
                    // floor() left over are not lost.
                    if(i != to){
                        if (pfd_1 != null) {
                            input.position((long) startLoc);
                            FileDescriptor fd_1 = pfd_1.getFileDescriptor();
                            FileOutputStream outputStream = new FileOutputStream(fd_1);
                            outChannel = outputStream.getChannel();

                            try{
                                input.position((long) startLoc);
                                // transferFrom writes at offset 0 of the new part and reads from
                                // the input's current position, which is why startLoc is set
                                // first; e.g. with 3-byte pieces, part 2 copies source bytes 3 to
                                // 5.
                                outChannel.transferFrom(input, 0, (long) piece_size);
                            } catch (Exception e){
                                String error = "\nError: " + SplitterActivity.getErrorMessage(activity, e);
                                final String outFileName = out.getName();

                                SplitterActivity.putIfMissing(activity, outFileName, error);
                                activity.isPaused = true;
                            } finally {
                                // Closing the part's descriptor commits its data to the provider.
                                outputStream.close();
                                pfd_1.close();
                            }
                        }
                    } else{
                        if (pfd_1 != null) {
                            input.position((long) startLoc);
                            FileDescriptor fd_2 = pfd_1.getFileDescriptor();
                            FileOutputStream outputStream = new FileOutputStream(fd_2);
                            outChannel = outputStream.getChannel();

                            try{
                                input.position((long) startLoc);
                                outChannel.transferFrom(input, 0, (long) lastPiece_size);
                            } catch (Exception e) {
                                String error = "\nError: " + SplitterActivity.getErrorMessage(activity, e);
                                final String outFileName = out.getName();

                                SplitterActivity.putIfMissing(activity, outFileName, error);
                                activity.isPaused = true;
                            } finally {
                                outputStream.close();
                                pfd_1.close();
                            }
                        }
                    }

                    // startLoc advances even when a part failed, so each later part still starts
                    // at its own offset.
                    startLoc += piece_size;

                    final String outFile_name = out.getName();
                    // A part that failed is shown only by its error at the end.
                    if (!activity.pendingValues.containsKey(outFile_name)) {
                        // pendingCount counts only the parts written without a recorded error, and
                        // it is the value the progress bar shows.
                        activity.pendingCount += 1;

                        activity.uiHandler.post(new Runnable() {
                            public void run() {
                                activity.outputText.append(outFile_name + " Generated successfully" + "\n");
                                activity.progressBar.setProgress(activity.pendingCount);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole split after this toast, shown on the UI thread.
            activity.isPaused = true;
            final String message = e.getMessage();
            activity.uiHandler.post(new Runnable() {
                public void run() {
                    activity.showToast(message);
                }
            });
        }
        // Posted even after an exception. The current isSplitting value is passed as the success
        // flag; a failure has set isPaused, so the job is not reported as done.
        activity.uiHandler.post(new SplitterFinishTask(activity, activity.isSplitting));
    }
}
