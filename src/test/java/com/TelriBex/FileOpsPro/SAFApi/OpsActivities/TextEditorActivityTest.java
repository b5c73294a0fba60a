package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivityTest.CONTENT;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivityTest.clickInSaveDialog;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivityTest.pickEncoding;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOTextEditorActivityTest.saveDialogInfo;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.waitFor;
import static com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivityTest.serveTree;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;

import com.TelriBex.FileOpsPro.R;
import com.android.externalstorage.FileTreeProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextEditorActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File file;

    @Before
    public void setUp() throws Exception {
        file = tmp.newFile("notes.txt");
        Files.write(file.toPath(), CONTENT);
        serveTree(tmp.getRoot());
    }

    /** Starts the editor as the SAF file manager does, with the document's URI and name. */
    private TextEditorActivity open(String name) throws Exception {
        String uri = DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:"), "primary:" + name).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEditorActivity.class)
                .putExtra("SAFFileUri", uri).putExtra("SAFFileName", name);
        TextEditorActivity a = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        waitFor(() -> !a.loading);
        return a;
    }

    private static String text(TextEditorActivity a) {
        return a.editor.getText().toString();
    }

    @Test
    public void opensAndShowsTheText() throws Exception {
        TextEditorActivity a = open("notes.txt");
        assertEquals("Grüße\r\nWelt", text(a));
        assertEquals("notes.txt", a.fileNameView.getText().toString());
        assertFalse(a.modified);

        Robolectric.buildActivity(TextEditorActivity.class).setup();
        assertEquals("File can not be found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadReadsTheFileInTheChosenEncoding() throws Exception {
        TextEditorActivity a = open("notes.txt");
        pickEncoding(a, R.id.btn_editor_original_encoding, "Select Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        String expected = new String("Grüße".getBytes(UTF_8), ISO_8859_1) + "\r\nWelt";
        waitFor(() -> text(a).equals(expected));
        assertEquals("ISO-8859-1", a.sourceEncoding);
    }

    @Test
    public void saveWritesTheEditInTheChosenEncoding() throws Exception {
        TextEditorActivity a = open("notes.txt");
        pickEncoding(a, R.id.btn_editor_target_encoding, "Save File Using This Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        assertEquals("UTF-8", a.sourceEncoding);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        a.editor.setText("Grüße\nWelt!  \n");
        assertTrue(a.modified);
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        assertEquals("Would you like to save changes?", saveDialogInfo());
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals("Grüße\nWelt!".getBytes(ISO_8859_1), Files.readAllBytes(file.toPath()));
        assertFalse(a.modified);
        assertFalse(a.isFinishing());
    }

    @Test
    public void saveDialogWarnsForFilesThatMayNotBeText() throws Exception {
        tmp.newFile("data.bin");
        shadowOf(open("data.bin")).clickMenuItem(R.id.btn_editor_save);
        assertEquals("File might not be text based (.bin), Saving changes might damage it! \n\n"
                + "Would you still like to save it?", saveDialogInfo());
        tmp.newFile("README");
        shadowOf(open("README")).clickMenuItem(R.id.btn_editor_save);
        assertEquals("File might not be text based, Saving changes might damage it! \n\n"
                + "Would you still like to save it?", saveDialogInfo());
    }

    @Test
    public void leavingAModifiedFileOffersSaveAndEitherButtonLeaves() throws Exception {
        TextEditorActivity a = open("notes.txt");
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        TextEditorActivity b = open("notes.txt");
        b.editor.setText("changed");
        b.onBackPressed();
        assertFalse(b.isFinishing());
        assertEquals("Would you like to save changes?", saveDialogInfo());
        clickInSaveDialog(R.id.btn_editor_dialog_cancel);
        assertTrue(b.isFinishing());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

        TextEditorActivity c = open("notes.txt");
        c.editor.setText("changed");
        c.onBackPressed();
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        assertTrue(c.isFinishing());
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals("changed".getBytes(UTF_8), Files.readAllBytes(file.toPath()));
    }
}
