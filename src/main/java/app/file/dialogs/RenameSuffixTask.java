/*
 * Background job that appends a dot and the suffix to each item's full name, including any
 * existing extension. It renames in place when destFile is null and otherwise copies into
 * destFile. For each item it posts the current name to statusHandler, records an outcome, counts
 * the item and posts the count to progressHandler. notifyFinished then receives activity.running,
 * which a cancel clears so that the remaining items are skipped.
 */
package app.file.dialogs;

import app.util.AppHelpers;
import app.model.FileItem;
import androidx.documentfile.provider.DocumentFile;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class RenameSuffixTask implements Runnable {

    public final RenamerActivity activity;
    public final ArrayList items;
    public final FileItem destFile;
    public final String suffix;

    public RenameSuffixTask(RenamerActivity activity, ArrayList items, FileItem destFile, String suffix) {
        this.activity = activity;
        this.items = items;
        this.destFile = destFile;
        this.suffix = suffix;
    }

    @Override
    public void run() {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            FileItem file = (FileItem) iterator.next();

            // After a cancel, each remaining item is passed over without a result, a count or a
            // progress post.
            if(!activity.running)
                continue;

            try {
                activity.currentFileName = file.name;

                // The runnable reads currentFileName only when it runs, so it may show the name of
                // a later file.
                activity.statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelpers.appendToView(new StringBuilder(), activity.currentFileName, " is being renamed",
                                activity.fileBeingRenamedText);
                    }
                });

                if(destFile == null) {
                    // Example: "a.txt" with suffix "bak" becomes "a.txt.bak".
                    String newName = file.name + "." + suffix;

                    DocumentFile existing = file.parent.documentFile.findFile(newName);

                    if (existing == null) {
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    } else {
                        // On a clash the counter goes before the new dot: "a.txt0.bak", then
                        // "a.txt1.bak", until findFile returns null.
                        int count = 0;
                        while(existing != null) {
                            newName = file.name + count + "." + suffix;
                            existing = file.parent.documentFile.findFile(newName);
                            count++;
                        }
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    }
                } else {
                    String newName = file.name + "." + suffix;

                    DocumentFile existing = destFile.documentFile.findFile(newName);

                    if (existing == null) {
                        // The copy's return is not checked; the success result below is recorded
                        // whenever copyDocument returns without throwing.
                        RenamerActivity.copyDocument(activity, destFile, file, newName);
                    } else {
                        int count = 0;
                        while (existing != null) {
                            newName = file.name + count + "." + suffix;
                            existing = destFile.documentFile.findFile(newName);
                            count++;
                        }
                        RenamerActivity.copyDocument(activity, destFile, file, newName);
                    }
                    RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                }
            } catch (Exception exception) {
                // Any exception, including one from findFile or copyDocument, becomes an error
                // entry with describeError's text, and counting still follows.
                RenamerActivity.putResult(activity, activity.currentFileName,
                                   AppHelpers.newBuilder("\nError: ")
                                           .append(RenamerActivity.describeError(activity, exception)).toString());
            }

            // The item is counted whether it succeeded or failed, so the progress bar reaches the
            // item total only when there was no cancel.
            RenamerActivity.incrementProcessed(activity);

            activity.progressHandler.post(new Runnable() {
                public void run() {
                    activity.progressBar.setProgress(activity.processedCount);
                }
            });
        }
        // running is passed as the completed flag and stays true unless a cancel cleared it.
        RenamerActivity.notifyFinished(activity, activity.running);
    }
}
