/*
 * Finishes a join job: when run, it puts the joiner screen's buttons and labels back to their idle
 * state and prints the collected names and error entries into the output text. It then appends
 * either a cancellation notice or a success notice with a readable destination path. It reads and
 * clears job fields of the JoinerActivity given to the constructor, including the selected files,
 * names, errors, destination file, done count and joining flag. The success flag alone picks which
 * closing message is shown.
 */
package app.file.dialogs;

import android.graphics.Color;
import android.view.View;
import android.widget.ScrollView;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;

import app.model.FileItem;
import app.util.AppHelpers;

import java.util.Map;

public class JoinerFinishTask implements Runnable
{
    final private JoinerActivity activity;
    final private boolean success;

    @Override
    public void run()
    {
        activity.joinButton.setText(R.string.joiner_button_join);
        activity.selectFilesButton.setEnabled(true);
        activity.selectFolderButton.setEnabled(true);
        activity.clearButton.setEnabled(true);
        activity.destFolderLabel.setText(R.string.joiner_label_select_dest_folder);
        activity.destFolderLabel.setEnabled(true);
        activity.fileInProcessText.setText("");
        activity.fileInProcessText.setVisibility(View.INVISIBLE);
        activity.processingGif.setVisibility(View.INVISIBLE);
        activity.doneCount = 0;

        // Each error entry becomes one list line made of the key followed directly by the value,
        // e.g. key "a.bin" with value " failed" gives "a.bin failed"; no separator is inserted
        // here.
        for (Map.Entry<String, String> e : activity.errors.entrySet())
        {
            AppHelpers.appendToList(new StringBuilder().append(e.getKey()), e.getValue(),
                                    activity.selectedNames);
        }

        // The placeholder background is hidden only when there is something to print, and the
        // entries are appended exactly as stored, with no newline added between them.
        if (activity.selectedNames.size() > 0)
        {
            activity.listBackground.setVisibility(View.INVISIBLE);

            for (String s : activity.selectedNames)
            {
                activity.outputText.append(s);
            }
        }

        // These are cleared only after printing; clearing them first would leave nothing to show.
        activity.selectedFiles.clear();
        activity.errors.clear();
        activity.selectedNames.clear();

        if (!success)
        {
            activity.outputText.append(JoinerActivity
                                               .styledMessage("\nJob was cancelled\n\n", Color.parseColor("#FF4017")));
        }
        else
        {
            activity.outputText.append(JoinerActivity
                                               .styledMessage("\n --> Job successfully done\n", Color.parseColor("#2196F3")));
            activity.outputText.append(JoinerActivity.
                                               styledMessage("\n --> File can be found at: \n", Color.parseColor("#2196F3")));

            FileItem destFile = activity.destFile;
            String documentId = destFile.documentId;
            String joinedFilePathString = "Selected destination folder";
            try
            {
                if (documentId != null)
                {
                    // Turns each colon in the document id into a slash, e.g. "primary:Docs/out"
                    // becomes "primary/Docs/out".
                    joinedFilePathString = documentId.replace(":", "/");
                }
                else
                {
                    // Fall back to the last segment of the encoded URI, made readable
                    String uriString = destFile.uri.toString();
                    // The substring starts at the last slash, so the result keeps a leading slash;
                    // any exception thrown inside this try leaves the default label text.
                    joinedFilePathString = uriString
                                                                .substring(uriString.lastIndexOf("/"))
                                                                .replace("%3A", "/").replace("%20", " ");
                }

            }
            catch (Exception ignored)
            {
            }

            activity.outputText.append(JoinerActivity
                                               .styledMessage(AppHelpers
                                                                      .appendTwo(AppHelpers.newBuilder(" --> "), joinedFilePathString, "\n\n"),
                                                              Color.parseColor("#2196F3")));
        }

        activity.destFile = null;
        activity.joining = false;

        // Posting defers the scroll until the appended text has been laid out, so the view reaches
        // the new bottom.
        activity.outputScroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                activity.outputScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public JoinerFinishTask(JoinerActivity activity, boolean success)
    {
        this.activity = activity;
        this.success = success;
    }
}
