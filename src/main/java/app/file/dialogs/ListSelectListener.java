/*
 * Stores the encoding picked in a list dialog as the editor's target encoding and shows it beside
 * the file name. Unlike picking the source encoding, this does not reload the text.
 */
package app.file.dialogs;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

public class ListSelectListener implements DialogInterface.OnClickListener {

    public final TextEditorActivity editor;
    public final ArrayAdapter adapter;

    public ListSelectListener(TextEditorActivity editor, ArrayAdapter adapter) {
        this.editor = editor;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        editor.targetEncoding = (String) adapter.getItem(which);
        editor.fileNameView.setText(editor.fileName + "" + "  -  " + editor.targetEncoding);
        dialog.dismiss();
    }
}
