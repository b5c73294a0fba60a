/*
 * Runs off the UI thread to apply the remove-text rename to each file whose base name contains
 * searchText, dropping every occurrence of it. With no targetDir the file is renamed in its own
 * folder, and otherwise it is handed to copyFile with targetDir and the new name. A taken name
 * gets a counter added until a free one is found. Each file's status goes through statusHandler
 * and recordStatus, and progress goes through incrementProgress and progressHandler.
 * notifyFinished runs at the end with the current isRunning flag.
 */
package app.fileio.actions;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.io.File;
import java.util.ArrayList;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

public class RenameTask implements Runnable {
    public final RenamerFileIOActivity activity;
    /**
     * Raw list, so each element is cast to ExtendedFile in the loop.
     */
    public final ArrayList files;
    public final String searchText;
    public final ExtendedFile targetDir;

    public RenameTask(RenamerFileIOActivity activity, ArrayList files, String searchText, ExtendedFile targetDir) {
        this.activity = activity;
        this.files = files;
        this.searchText = searchText;
        this.targetDir = targetDir;
    }

    @Override
    public void run() {
        for (Object o : files) {
            ExtendedFile file = (ExtendedFile) o;
            // Once activity.isRunning is false, each remaining file is skipped with no status and
            // no progress step, and the loop still runs to the end.
            if (!activity.isRunning) {
                continue;
            }
            try {
                activity.currentFileName = file.getName();
                // The posted runnable reads activity.currentFileName when it runs, not when it is
                // posted.
                activity.statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelpers.appendToView(new StringBuilder(), activity.currentFileName, " is being renamed", activity.renamingText);
                    }
                });

                String baseName = file.getBaseName();
                String extension = file.getExtension();

                if (targetDir == null) {
                    // A file whose base name lacks searchText is left alone and gets no status
                    // line, but it still counts toward progress below.
                    if (baseName.contains(searchText)) {
                        String oldName = baseName.replace(searchText, "");

                        String newName = oldName + extension;
                        File newFile = new ExtendedFile(file.getParentFile(), newName);


                        // If "report" plus its extension exists, the names tried are report0,
                        // report1 and so on, keeping the extension, until one does not exist.
                        if (newFile.exists()) {
                            int count = 0;
                            while (newFile.exists()) {
                                newName = oldName + count + extension;
                                newFile = new ExtendedFile(file.getParentFile(), newName);
                                count++;
                            }

                            // renameTo returns false rather than throwing when it fails, so
                            // failure is reported through recordStatus.
                            if (file.renameTo(newFile)) {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                            } else {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: File might not exist; Or Permission denied");
                            }
                        } else {
                            if (file.renameTo(newFile)) {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                            } else {
                                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nError: File might not exist; Or Permission denied");
                            }
                        }
                    }
                } else {
                    if (baseName.contains(searchText)) {

                        String oldName = baseName.replace(searchText, "");

                        String newName = oldName + extension;
                        File newFile = new ExtendedFile(targetDir, newName);

                        // The same free-name search runs against targetDir instead of the file's
                        // own folder.
                        if (newFile.exists()) {
                            int count = 0;
                            while (newFile.exists()) {
                                newName = oldName + count + extension;
                                newFile = new ExtendedFile(targetDir, newName);
                                count++;
                            }

                            // Success is recorded once copyFile returns, and an exception from
                            // copyFile goes to the catch instead.
                            RenamerFileIOActivity.copyFile(activity, targetDir, file, newName);
                            RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");

                        } else {
                            RenamerFileIOActivity.copyFile(activity, targetDir, file, newName);
                            RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, "\nRenamed successfully");
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is recorded for the current file and the loop moves on to the next
                // one.
                RenamerFileIOActivity.recordStatus(activity, activity.currentFileName, AppHelpers.newBuilder("\nError: ").append(RenamerFileIOActivity.errorMessage(activity, e)).toString());
            }

            // Progress is counted for every file that is not skipped, whether it was renamed or
            // not. The bar shows processedCount as it stands when the posted runnable runs.
            RenamerFileIOActivity.incrementProgress(activity);
            activity.progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.progressBar.setProgress(activity.processedCount);
                }
            });
        }

        // isRunning is false here only if the run was stopped while the loop was going.
        RenamerFileIOActivity.notifyFinished(activity, activity.isRunning);

    }
}
