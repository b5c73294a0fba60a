/*
 * Reloads the open file under an encoding picked from a list dialog. The choice becomes the
 * editor's source encoding and is shown beside the file name, and a background thread rereads the
 * file with it.
 */
package app.fileio.actions;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

public class ReloadEncodingListener implements DialogInterface.OnClickListener{
    public final FileIOTextEditorActivity activity;
    public final ArrayAdapter adapter;

    public ReloadEncodingListener(FileIOTextEditorActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

     @Override public void onClick(DialogInterface dialog, int which) {
        activity.originalEncoding = (String) adapter.getItem(which);
        activity.fileNameView.setText(activity.fileName + "  -  " + activity.originalEncoding);

        // Reading runs off the UI thread, so the dialog closes at once while loading continues.
        new Thread(new FileLoadRunnable(activity, activity.file.getAbsolutePath(), activity.originalEncoding)).start();

        dialog.dismiss();
    }

}
