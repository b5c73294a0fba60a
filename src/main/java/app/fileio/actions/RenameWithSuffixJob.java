/*
 * Background job that appends a dot and the given suffix to each selected file's full name, either
 * renaming it in place or copying it into a chosen folder, and picks a numbered name when the
 * target already exists. Per-file outcomes are recorded through the renamer activity's static
 * helpers, and status text and progress reach the UI through its handlers. Clearing the activity's
 * isRunning flag skips files not yet started, and the flag's final value is passed to
 * notifyFinished.
 */
package app.fileio.actions;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.io.File;
import java.util.ArrayList;

public class RenameWithSuffixJob implements Runnable {
    public final RenamerFileIOActivity activity;
    public final ArrayList files;
    public final ExtendedFile destFolder;
    public final String suffix;

    public RenameWithSuffixJob(RenamerFileIOActivity activity, ArrayList files, ExtendedFile destFolder, String suffix) {
        this.activity = activity;
        this.files = files;
        this.destFolder = destFolder;
        this.suffix = suffix;
    }

    @SuppressWarnings("unchecked")
    public @Override void run() {
        for (ExtendedFile currentFile : (ArrayList<ExtendedFile>) this.files) {
            // The flag is checked once per file, so the file in progress completes before a
            // cancellation is seen.
            if (activity.isRunning) {
                try {
                    activity.currentFileName = currentFile.getName();
                    // Captured here, as the worker can move on to the next file before the
                    // status runnable runs.
                    final String fileName = activity.currentFileName;

                    activity.statusHandler.post(new Runnable() {
                        public @Override void run() {
                            AppHelpers.appendToView(new StringBuilder(), fileName, " is being renamed", activity.renamingText);
                        }
                    });


                    // A null destination renames the file within its own folder.
                    if (destFolder == null) {
                        //Check if another file with this name exists.
                        File file = new ExtendedFile(currentFile.getParentFile(), currentFile.getName() + "." + suffix);
                        if (!file.exists()) {
                            if (currentFile.renameTo(file)) {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                            } else {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: File might not exist; Or Permission denied");
                            }

                        } else {
                            // The counter sits between the name and the suffix: "a.txt0.bak", then
                            // "a.txt1.bak", until one does not exist.
                            int count = 0;
                            while (file.exists()) {
                                file = new ExtendedFile(currentFile.getParentFile(), currentFile.getName() + count + "." + suffix);
                                count++;
                            }
                            if (currentFile.renameTo(file)) {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                            } else {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: File might not exist; Or Permission denied");
                            }
                        }

                    } else {

                        //Check if another file with this name exists.
                        String newName = currentFile.getName() + "." + suffix;
                        File file = new ExtendedFile(destFolder, newName);

                        if (!file.exists()) {
                            // The free name goes to copyFile with the destination folder instead
                            // of renameTo.
                            RenamerFileIOActivity.copyFile(activity, destFolder, currentFile, newName);

                        } else {
                            int count = 0;

                            while (file.exists()) {
                                newName = currentFile.getName() + count + "." + suffix;
                                file = new ExtendedFile(destFolder, newName);
                                count++;
                            }

                            RenamerFileIOActivity.copyFile(activity, destFolder, currentFile, newName);
                        }

                        // This is reached only when copyFile returns without throwing; a thrown
                        // exception goes to the catch, which records its message.
                        RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                    }


                } catch (Exception ex) {
                    // A failure on one file is recorded, and the loop moves on to the next file.
                    RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: " + RenamerFileIOActivity.errorMessage(activity, ex));
                }

                // The count goes up for every attempted file, whether it succeeded or failed.
                RenamerFileIOActivity.incrementProgress(activity);
                activity.progressHandler.post(new Runnable() {
                    public @Override
                    void run() {
                        // processedCount is read at run time, so the bar shows the latest count
                        // rather than the one at posting.
                        activity.progressBar.setProgress(activity.processedCount);
                    }
                });
            }

        }

        RenamerFileIOActivity.notifyFinished(activity, activity.isRunning);

    }

}
