/*
 * Background job that renames each selected FileItem to its base name in place, or copies it under
 * that name into destFile when one is given. A name that is already taken becomes "0 name", "1
 * name" and so on. For each item it posts the current name to statusHandler, records an outcome,
 * counts the item and posts the count to progressHandler. At the end it calls notifyFinished with
 * activity.running. Clearing running makes it skip the remaining items, though the loop still runs
 * to the end.
 */
package app.file.dialogs;

import app.util.AppHelpers;
import app.model.FileItem;
import androidx.documentfile.provider.DocumentFile;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class RenamePrefixTask implements Runnable {

    public final RenamerActivity activity;
    public final ArrayList items;
    public final FileItem destFile;

    public RenamePrefixTask(RenamerActivity activity, ArrayList items, FileItem destFile) {
        this.activity = activity;
        this.items = items;
        this.destFile = destFile;
    }

    @Override
    public void run() {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            FileItem file = (FileItem) iterator.next();

            // After a cancel, each remaining item is skipped with no result, no count and no
            // progress post.
            if(!activity.running)
                continue;

            try {
                activity.currentFileName = file.name;

                // The runnable reads currentFileName when it runs rather than when it is posted,
                // so a fast loop can show a later file's name.
                activity.statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelpers.appendToView(new StringBuilder(), activity.currentFileName, " is being renamed",
                                activity.fileBeingRenamedText);
                    }
                });

                // A null destFile means the rename happens inside the file's own parent folder,
                // found through file.parent.
                if(destFile == null) {
                    String newName = file.getBaseName();

                    DocumentFile existing = file.parent.documentFile.findFile(newName);

                    if (existing == null) {
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    } else {
                        // Numbered candidates are tried from zero: if base "a" is taken, "0 a" is
                        // checked, then "1 a", until findFile returns null.
                        int count = 0;
                        while(existing != null) {
                            newName = count + " " + file.getBaseName();
                            existing = file.parent.documentFile.findFile(newName);
                            count++;
                        }
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    }
                } else {
                    String newName = file.getBaseName();

                    DocumentFile existing = destFile.documentFile.findFile(newName);

                    if (existing == null) {
                        // copyDocument's outcome is not tested here; "Renamed successfully" is
                        // recorded once it returns, and any exception it throws goes to the catch.
                        RenamerActivity.copyDocument(activity, destFile, file, newName);
                    } else {
                        int count = 0;
                        while (existing != null) {
                            newName = count + " " + file.getBaseName();
                            existing = destFile.documentFile.findFile(newName);
                            count++;
                        }
                        RenamerActivity.copyDocument(activity, destFile, file, newName);
                    }
                    RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                }
            } catch (Exception exception) {
                // Any exception, including one from findFile or copyDocument, is recorded as an
                // error using describeError's text, and the item is still counted below.
                RenamerActivity.putResult(activity, activity.currentFileName,
                                   AppHelpers.newBuilder("\nError: ")
                                           .append(RenamerActivity.describeError(activity, exception)).toString());
            }

            RenamerActivity.incrementProcessed(activity);

            // Progress is read when the runnable runs, so posts that are queued together may show
            // the same, latest count.
            activity.progressHandler.post(new Runnable() {
                public void run() {
                    activity.progressBar.setProgress(activity.processedCount);
                }
            });
        }
        // activity.running is passed as the completed flag, so it is true only if no cancel
        // cleared it during the loop.
        RenamerActivity.notifyFinished(activity, activity.running);
    }
}
