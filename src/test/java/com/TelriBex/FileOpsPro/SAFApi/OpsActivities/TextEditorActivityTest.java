/*
 * Exercises the text editor when it is opened the way the document-based file manager opens it,
 * with a document URI and a file name in the intent extras. setUp writes the shared CONTENT into
 * notes.txt and serves the temporary folder as a tree through serveTree. start builds the intent
 * and waits until loading is false, so every test sees text that has finished loading. The tests
 * cover reading in a chosen encoding, saving in another, the save dialog and its warnings, leaving
 * with unsaved edits, multi-byte text across read chunks, reloading on return, and a charset that
 * can only decode.
 */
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
import org.robolectric.android.controller.ActivityController;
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
        // The tree root is the temporary folder, so the document id "primary:notes.txt" refers to
        // the file just written.
        serveTree(tmp.getRoot());
    }

    /** Starts the editor as the SAF file manager does, with the document's URI and name. */
    private TextEditorActivity open(String name) throws Exception {
        return start(name).get();
    }

    private ActivityController<TextEditorActivity> start(String name) throws Exception {
        // Builds the document URI under the same tree, with the document id "primary:" plus the
        // name, so it matches the ids served by serveTree.
        String uri = DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:"), "primary:" + name).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEditorActivity.class)
                .putExtra("SAFFileUri", uri).putExtra("SAFFileName", name);
        ActivityController<TextEditorActivity> c = Robolectric.buildActivity(TextEditorActivity.class, intent).setup();
        // Loading runs off the main thread, so the controller is returned only after loading turns
        // false.
        waitFor(() -> !c.get().loading);
        return c;
    }

    private static String text(TextEditorActivity a) {
        return a.editor.getText().toString();
    }

    @Test
    public void opensAndShowsTheText() throws Exception {
        TextEditorActivity a = open("notes.txt");
        // CONTENT decodes as UTF-8 into this text, and the CRLF line break is kept.
        assertEquals("Grüße\r\nWelt", text(a));
        assertEquals("notes.txt", a.fileNameView.getText().toString());
        assertFalse(a.modified);

        // An intent without the URI and name extras makes the editor show the not-found toast.
        Robolectric.buildActivity(TextEditorActivity.class).setup();
        assertEquals("File can not be found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadReadsTheFileInTheChosenEncoding() throws Exception {
        TextEditorActivity a = open("notes.txt");
        pickEncoding(a, R.id.btn_editor_original_encoding, "Select Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        // Each of ü and ß is two bytes in UTF-8, and each byte read as ISO-8859-1 becomes its own
        // character, so the reloaded text is longer than the original.
        String expected = new String("Grüße".getBytes(UTF_8), ISO_8859_1) + "\r\nWelt";
        waitFor(() -> text(a).equals(expected));
        assertEquals("ISO-8859-1", a.sourceEncoding);
    }

    @Test
    public void saveWritesTheEditInTheChosenEncoding() throws Exception {
        TextEditorActivity a = open("notes.txt");
        // Choosing a target encoding changes only the label and the save charset; sourceEncoding
        // and the file on disk stay as they were.
        pickEncoding(a, R.id.btn_editor_target_encoding, "Save File Using This Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        assertEquals("UTF-8", a.sourceEncoding);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // Editing the text sets the modified flag.
        a.editor.setText("Grüße\nWelt!  \n");
        assertTrue(a.modified);
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        assertEquals("Would you like to save changes?", saveDialogInfo());
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes show that trailing spaces and the final newline were dropped, and each
        // character was encoded as a single ISO-8859-1 byte.
        assertArrayEquals("Grüße\nWelt!".getBytes(ISO_8859_1), Files.readAllBytes(file.toPath()));
        assertFalse(a.modified);
        // Saving from the menu keeps the editor open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void saveDialogWarnsForFilesThatMayNotBeText() throws Exception {
        // An empty .bin file gets a warning that names its extension; README, which has no
        // extension, gets the general warning.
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
        // With no edits, the home button leaves at once.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        TextEditorActivity b = open("notes.txt");
        b.editor.setText("changed");
        // With edits, back holds the screen and asks about saving first.
        b.onBackPressed();
        assertFalse(b.isFinishing());
        assertEquals("Would you like to save changes?", saveDialogInfo());
        // Cancel leaves without writing, so the file still holds CONTENT.
        clickInSaveDialog(R.id.btn_editor_dialog_cancel);
        assertTrue(b.isFinishing());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

        TextEditorActivity c = open("notes.txt");
        c.editor.setText("changed");
        c.onBackPressed();
        // Save leaves too, and the write completes after finishing, which is why the test waits
        // for the toast.
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        assertTrue(c.isFinishing());
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals("changed".getBytes(UTF_8), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCharacterSplitAcrossReadChunksLoadsWhole() throws Exception {
        // Each ü is two UTF-8 bytes, and the leading one-byte "a" makes every ü start at an odd
        // offset, so any chunk boundary at an even offset falls inside a character.
        String big = "a" + new String(new char[60000]).replace('\0', 'ü');
        Files.write(file.toPath(), big.getBytes(UTF_8));
        assertEquals(big, text(open("notes.txt")));
    }

    @Test
    public void returningReloadsOnlyAFileWithoutUnsavedEdits() throws Exception {
        ActivityController<TextEditorActivity> c = start("notes.txt");
        TextEditorActivity a = c.get();
        Files.write(file.toPath(), "new".getBytes(UTF_8));
        // A full pause, stop, start and resume cycle reloads the file from disk when there are no
        // unsaved edits.
        c.pause().stop().start().resume();
        waitFor(() -> !a.loading);
        assertEquals("new", text(a));
        assertFalse(a.modified);

        a.editor.setText("changed");
        // With unsaved edits, returning keeps the edited text, and it still counts as modified.
        c.pause().stop().start().resume();
        waitFor(() -> !a.loading);
        assertEquals("changed", text(a));
        a.onBackPressed();
        assertEquals("Would you like to save changes?", saveDialogInfo());
    }

    @Test
    public void reloadAndCancelLeaveTheModifiedFlagRight() throws Exception {
        TextEditorActivity a = open("notes.txt");
        Files.write(file.toPath(), "new".getBytes(UTF_8));
        // Reloading from disk replaces the text and clears the modified flag.
        pickEncoding(a, R.id.btn_editor_original_encoding, "Select Encoding:", "UTF-8");
        waitFor(() -> text(a).equals("new"));
        assertFalse(a.modified);

        a.editor.setText("changed");
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        // Cancelling the save dialog writes nothing and leaves the edit marked modified.
        clickInSaveDialog(R.id.btn_editor_dialog_cancel);
        assertTrue(a.modified);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("Would you like to save changes?", saveDialogInfo());
    }

    @Test
    public void saveInACharsetThatOnlyDecodesKeepsTheFile() throws Exception {
        TextEditorActivity a = open("notes.txt");
        // ISO-2022-CN can be decoded but has no encoder in Java, so saving throws
        // UnsupportedOperationException, whose class name the toast shows.
        pickEncoding(a, R.id.btn_editor_target_encoding, "Save File Using This Encoding:", "ISO-2022-CN");
        a.editor.setText("changed");
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("java.lang.UnsupportedOperationException", ShadowToast.getTextOfLatestToast());
        // The failed save leaves the file untouched and the edit still marked modified.
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertTrue(a.modified);
    }
}
