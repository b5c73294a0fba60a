/*
 * Background job that removes every occurrence of stripText from each item's base name and keeps
 * its extension. It renames in place when destFile is null and otherwise copies into destFile. An
 * item whose base name lacks stripText gets no result entry but is still counted. Each item posts
 * its name to statusHandler and its count to progressHandler. At the end, notifyFinished gets
 * activity.running, which a cancel clears to skip the remaining items.
 */
package app.file.dialogs;

import app.util.AppHelpers;
import app.model.FileItem;
import androidx.documentfile.provider.DocumentFile;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class RenameStripTask implements Runnable {

    public final RenamerActivity activity;
    public final ArrayList items;
    public final String stripText;
    public final FileItem destFile;

    public RenameStripTask(RenamerActivity activity, ArrayList items, String stripText, FileItem destFile) {
        this.activity = activity;
        this.items = items;
        this.stripText = stripText;
        this.destFile = destFile;
    }

    @Override
    public void run() {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            FileItem file = (FileItem) iterator.next();

            // Once running is cleared, the remaining items get no result, no count and no progress
            // post.
            if(!activity.running)
                continue;

            try {
                activity.currentFileName = file.name;

                // currentFileName is read when this runs, not when it is posted, so a later file's
                // name may be shown.
                activity.statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelpers.appendToView(new StringBuilder(), activity.currentFileName, " is being renamed",
                                activity.fileBeingRenamedText);
                    }
                });

                // An empty stripText matches every name, and replace then leaves the base name
                // unchanged.
                String fName = file.getBaseName();
                String fExt = file.getExtension();


                // This branch handles only matching in-place items, so the else branch below gets
                // both destFile jobs and non-matching in-place items.
                if((destFile == null) && fName.contains(stripText)) {
                    String strippedName = fName.replace(stripText, "");
                    String newName = strippedName + fExt;

                    DocumentFile existing = file.parent.documentFile.findFile(newName);

                    if (existing == null) {
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    } else {
                        // Example: base "report-old" with stripText "-old" gives "report" plus
                        // fExt; if that is taken, "report0" plus fExt is tried, then "report1",
                        // with no separator before the number.
                        int count = 0;
                        while (existing != null) {
                            newName = strippedName + count + fExt;
                            existing = file.parent.documentFile.findFile(newName);
                            count++;
                        }
                        if(file.documentFile.renameTo(newName))
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                        else
                            RenamerActivity.putResult(activity, activity.currentFileName, "\nError: File might not exist");
                    }
                } else {
                    // With destFile null this test is always false, because matching in-place
                    // items took the branch above, so destFile is dereferenced only when it is
                    // set.
                    if (fName.contains(stripText)) {
                        // Strip stripText and number the name if it is already taken
                        String strippedName = fName.replace(stripText, "");
                        String newName = strippedName + fExt;

                        DocumentFile existing = destFile.documentFile.findFile(newName);

                        if (existing == null) {
                            RenamerActivity.copyDocument(activity, destFile, file, newName);
                        } else {
                            int count = 0;
                            while (existing != null) {
                                newName = strippedName + count + fExt;
                                existing = destFile.documentFile.findFile(newName);
                                count++;
                            }
                            RenamerActivity.copyDocument(activity, destFile, file, newName);

                        }
                        // This is recorded after copyDocument returns without throwing; an
                        // exception skips it and goes to the catch.
                        RenamerActivity.putResult(activity, activity.currentFileName, "\nRenamed successfully");
                    }
                }
            } catch (Exception exception) {
                // Any exception is recorded as an error carrying describeError's text, and the
                // item is still counted below.
                RenamerActivity.putResult(activity, activity.currentFileName,
                                   AppHelpers.newBuilder("\nError: ")
                                           .append(RenamerActivity.describeError(activity, exception)).toString());
            }

            // Every item not skipped by a cancel is counted, whether it was renamed, failed or
            // left alone because it lacked stripText.
            RenamerActivity.incrementProcessed(activity);

            activity.progressHandler.post(new Runnable() {
                public void run() {
                    activity.progressBar.setProgress(activity.processedCount);
                }
            });
        }
        // The final running value tells the finish step whether the job completed or was
        // cancelled.
        RenamerActivity.notifyFinished(activity, activity.running);
    }
}
