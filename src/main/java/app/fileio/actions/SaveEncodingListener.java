/*
 * Records the encoding chosen in a list dialog as the one the editor will save with, and shows it
 * beside the file name.
 */
package app.fileio.actions;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivity;

public class SaveEncodingListener implements DialogInterface.OnClickListener {
    public final FileIOTextEditorActivity activity;
    public final ArrayAdapter adapter;

    public SaveEncodingListener(FileIOTextEditorActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

     @Override public void onClick(DialogInterface dialog, int which) {
        // Only the target encoding changes here; unlike the reload choice, the file is not reread.
        activity.targetEncoding = (String) adapter.getItem(which);
        activity.fileNameView.setText(activity.fileName + "  -  " + activity.targetEncoding);
        dialog.dismiss();
    }

}
