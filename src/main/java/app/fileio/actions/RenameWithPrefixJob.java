/*
 * Background job that renames each selected file to the name its getBaseName reports, either in
 * place or as a copy into a chosen folder, and picks a numbered name when the target already
 * exists. Each file's outcome is recorded through the renamer activity's static helpers, while
 * status text and progress reach the UI through the activity's handlers. Clearing the activity's
 * isRunning flag stops work on files not yet started, and the job then passes the flag's final
 * value to notifyFinished.
 */
package app.fileio.actions;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.io.File;
import java.util.ArrayList;

public class RenameWithPrefixJob implements Runnable {
    public final RenamerFileIOActivity activity;
    public final ArrayList files;
    public final ExtendedFile destFolder;

    public RenameWithPrefixJob(RenamerFileIOActivity activity, ArrayList files, ExtendedFile destFolder) {
        this.activity = activity;
        this.files = files;
        this.destFolder = destFolder;
    }

    @SuppressWarnings("unchecked")
    public @Override void run() {
        for (ExtendedFile currentFile : (ArrayList<ExtendedFile>) this.files) {
            // The flag is checked once per file, so a file already being renamed finishes before
            // cancellation takes effect, and the loop still walks the rest of the list.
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

                    // A null destination means renaming in place, within the file's own folder.
                    if (destFolder == null) {
                        //Check if another file with this name exists.
                        File file = new ExtendedFile(currentFile.getParentFile(), currentFile.getBaseName());
                        if (!file.exists()) {
                            if (currentFile.renameTo(file)) {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                            } else {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: File might not exist; Or Permission denied");
                            }

                        } else {
                            // The counter goes first, followed by a space. For base "a.txt", if
                            // that name is taken the candidates are "0 a.txt", then "1 a.txt", and
                            // so on until a free name is found.
                            int count = 0;
                            while (file.exists()) {
                                file = new ExtendedFile(currentFile.getParentFile(), count + " " + currentFile.getBaseName());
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
                        String newName = currentFile.getBaseName();
                        File file = new ExtendedFile(destFolder, newName);

                        if (!file.exists()) {
                            // Unlike the in-place branch, this calls copyFile with the destination
                            // folder and the free name instead of renameTo.
                            RenamerFileIOActivity.copyFile(activity, destFolder, currentFile, newName);

                        } else {
                            int count = 0;
                            while (file.exists()) {
                                newName = count + " " + currentFile.getBaseName();
                                file = new ExtendedFile(destFolder, newName);
                                count++;
                            }

                            RenamerFileIOActivity.copyFile(activity, destFolder, currentFile, newName);
                        }

                        // Success is recorded once copyFile returns; an exception it throws skips
                        // this line and is reported by the catch below.
                        RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                    }


                } catch (Exception err) {
                    RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: " + RenamerFileIOActivity.errorMessage(activity, err));
                }

                // Progress advances for every attempted file, failed ones included.
                RenamerFileIOActivity.incrementProgress(activity);
                activity.progressHandler.post(new Runnable() {
                    public @Override
                    void run() {
                        // processedCount is read when the posted runnable runs, not when it is
                        // posted, so it may already include later files.
                        activity.progressBar.setProgress(activity.processedCount);
                    }
                });
            }

        }

        RenamerFileIOActivity.notifyFinished(activity, activity.isRunning);


    }
}
