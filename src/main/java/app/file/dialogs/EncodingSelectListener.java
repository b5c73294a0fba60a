/*
 * Takes the encoding picked in a list dialog as the editor's source encoding and shows it beside
 * the file name. The file's text is then reloaded in that encoding on a new thread through
 * FileLoader.
 */
package app.file.dialogs;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.TextEditorActivity;

public class EncodingSelectListener implements DialogInterface.OnClickListener {

    public final TextEditorActivity editor;
    public final ArrayAdapter adapter;

    public EncodingSelectListener(TextEditorActivity editor, ArrayAdapter adapter) {
        this.editor = editor;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        editor.sourceEncoding = (String) adapter.getItem(which);
        editor.fileNameView.setText(editor.fileName + "" + "  -  " + editor.sourceEncoding);
        final String charset = editor.sourceEncoding;
        // The editor is emptied first, so the text decoded with the old encoding is not shown
        // while the reload runs.
        editor.editor.setText("");
        new Thread(new FileLoader(editor, charset)).start();
        dialog.dismiss();
    }
}
