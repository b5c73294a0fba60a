/*
 * Robolectric tests for the text editor activity. They drive it through its menu, the
 * save-or-discard dialog, back and up navigation and lifecycle cycles, and check both the shown
 * text and the bytes on disk. Every test writes a fresh notes.txt with the fixed CONTENT and
 * starts the activity with the file's absolute path in the "FilePath" extra. Comparing the file
 * with CONTENT shows whether a path left it untouched. The static helpers act on the most recently
 * shown dialog, so each must run right after the action that opens that dialog.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.TelriBex.FileOpsPro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileIOTextEditorActivityTest {
    /**
     * The CRLF break, trailing spaces and trailing blank lines let the tests check that the editor
     * shows "Grüße" and "Welt" joined by a plain newline with trailing whitespace dropped. The ü
     * and ß take two bytes each in UTF-8, which the encoding tests rely on.
     */
    public static final byte[] CONTENT = "Grüße\r\nWelt  \n\n".getBytes(UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File file;

    /** Opens the encoding list behind menuId, checks its title, and picks the charset name. */
    public static void pickEncoding(Activity a, int menuId, String title, String name) {
        shadowOf(a).clickMenuItem(menuId);
        // The menu click must show an AlertDialog that is then the latest dialog; otherwise this
        // cast fails.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is the AppCompat dialog's title view, so this check tells the two encoding
        // lists apart.
        assertEquals(title, ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // Clicking position i (id i, no view) fires the list's item listener as a tap on
                // that row would.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row equals name, so a charset absent from the list fails the test
        // instead of passing silently.
        fail("no " + name);
    }

    /** The save-or-discard dialog's message. */
    public static String saveDialogInfo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_editor_dialog_info)).getText().toString();
    }

    public static void clickInSaveDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }

    @Before
    public void setUp() throws Exception {
        file = tmp.newFile("notes.txt");
        Files.write(file.toPath(), CONTENT);
    }

    private FileIOTextEditorActivity open(File f) throws Exception {
        return start(f).get();
    }

    private ActivityController<FileIOTextEditorActivity> start(File f) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileIOTextEditorActivity.class)
                .putExtra("FilePath", f.getAbsolutePath());
        ActivityController<FileIOTextEditorActivity> c = Robolectric.buildActivity(FileIOTextEditorActivity.class, intent).setup();
        // Loading can finish after setup returns, so every test waits until isLoading is cleared
        // before reading the editor.
        waitFor(() -> !c.get().isLoading);
        return c;
    }

    private static String text(FileIOTextEditorActivity a) {
        return a.editText.getText().toString();
    }

    @Test
    public void opensAndShowsTheText() throws Exception {
        FileIOTextEditorActivity a = open(file);
        assertEquals("Grüße\nWelt", text(a));
        assertEquals("notes.txt", a.fileNameView.getText().toString());
        assertFalse(a.isModified);

        // Started without the FilePath extra, the activity reports the missing file through a
        // toast.
        Robolectric.buildActivity(FileIOTextEditorActivity.class).setup();
        assertEquals("File can not be found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadReadsTheFileInTheChosenEncoding() throws Exception {
        FileIOTextEditorActivity a = open(file);
        pickEncoding(a, R.id.btn_editor_original_encoding, "Select Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        // The ü and ß are two bytes each in UTF-8, so read as ISO-8859-1 each becomes two
        // characters and the five-letter word turns into seven characters.
        String expected = new String("Grüße".getBytes(UTF_8), ISO_8859_1) + "\nWelt";
        // The reload completes after the list click, so the test waits on the text itself.
        waitFor(() -> text(a).equals(expected));
        assertEquals("ISO-8859-1", a.originalEncoding);
    }

    @Test
    public void saveWritesTheEditInTheChosenEncoding() throws Exception {
        FileIOTextEditorActivity a = open(file);
        pickEncoding(a, R.id.btn_editor_target_encoding, "Save File Using This Encoding:", "ISO-8859-1");
        assertEquals("notes.txt  -  ISO-8859-1", a.fileNameView.getText().toString());
        // Picking a save encoding changes only the header label: originalEncoding stays UTF-8 and
        // the file is not written.
        assertEquals("UTF-8", a.originalEncoding);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        a.editText.setText("Grüße\nWelt!  \n");
        assertTrue(a.isModified);
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        assertEquals("Would you like to save changes?", saveDialogInfo());
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Saved as ISO-8859-1, ü and ß take one byte each, and the typed trailing spaces and
        // newline are dropped.
        assertArrayEquals("Grüße\nWelt!".getBytes(ISO_8859_1), Files.readAllBytes(file.toPath()));
        assertFalse(a.isModified);
        // Saving from the menu keeps the editor open, unlike saving from the leave prompt below.
        assertFalse(a.isFinishing());
    }

    @Test
    public void saveDialogWarnsForFilesThatMayNotBeText() throws Exception {
        File bin = tmp.newFile("data.bin");
        shadowOf(open(bin)).clickMenuItem(R.id.btn_editor_save);
        // The empty data.bin gets a warning that names its extension.
        assertEquals("File might not be text based (.bin), Saving changes might damage it! \n\n"
                + "Would you still like to save it?", saveDialogInfo());
        File plain = tmp.newFile("README");
        shadowOf(open(plain)).clickMenuItem(R.id.btn_editor_save);
        // A name without an extension gets the same warning without the bracketed part.
        assertEquals("File might not be text based, Saving changes might damage it! \n\n"
                + "Would you still like to save it?", saveDialogInfo());
    }

    @Test
    public void leavingAModifiedFileOffersSaveAndEitherButtonLeaves() throws Exception {
        FileIOTextEditorActivity a = open(file);
        // With no edits, Up finishes at once and shows no dialog.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        FileIOTextEditorActivity b = open(file);
        b.editText.setText("changed");
        b.onBackPressed();
        // Once there are edits, Back prompts instead of finishing.
        assertFalse(b.isFinishing());
        assertEquals("Would you like to save changes?", saveDialogInfo());
        // Cancel discards the edits and leaves; the unchanged CONTENT on disk shows nothing was
        // written.
        clickInSaveDialog(R.id.btn_editor_dialog_cancel);
        assertTrue(b.isFinishing());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

        FileIOTextEditorActivity c = open(file);
        c.editText.setText("changed");
        c.onBackPressed();
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        // Save from the leave prompt finishes at once and the write completes afterwards, so the
        // toast is awaited after isFinishing is checked.
        assertTrue(c.isFinishing());
        waitFor(() -> "File saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals("changed".getBytes(UTF_8), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void returningReloadsOnlyAFileWithoutUnsavedEdits() throws Exception {
        ActivityController<FileIOTextEditorActivity> c = start(file);
        FileIOTextEditorActivity a = c.get();
        Files.write(file.toPath(), "new".getBytes(UTF_8));
        // With no unsaved edits, a full pause-to-resume cycle rereads the file and picks up the
        // bytes written meanwhile.
        c.pause().stop().start().resume();
        waitFor(() -> !a.isLoading);
        assertEquals("new", text(a));
        assertFalse(a.isModified);

        a.editText.setText("changed");
        // The same cycle with edits keeps them and skips the reload, and the modified state
        // survives, so leaving still prompts.
        c.pause().stop().start().resume();
        waitFor(() -> !a.isLoading);
        assertEquals("changed", text(a));
        a.onBackPressed();
        assertEquals("Would you like to save changes?", saveDialogInfo());
    }

    @Test
    public void reloadAndCancelLeaveTheModifiedFlagRight() throws Exception {
        FileIOTextEditorActivity a = open(file);
        Files.write(file.toPath(), "new".getBytes(UTF_8));
        // Picking the encoding already in use still rereads the file and clears the modified flag.
        pickEncoding(a, R.id.btn_editor_original_encoding, "Select Encoding:", "UTF-8");
        waitFor(() -> text(a).equals("new"));
        assertFalse(a.isModified);

        a.editText.setText("changed");
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        // Cancel in the dialog opened from the menu only closes it; the edits stay pending, so
        // Back still prompts.
        clickInSaveDialog(R.id.btn_editor_dialog_cancel);
        assertTrue(a.isModified);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("Would you like to save changes?", saveDialogInfo());
    }

    @Test
    public void saveInACharsetThatOnlyDecodesKeepsTheFile() throws Exception {
        FileIOTextEditorActivity a = open(file);
        // The Java platform supports ISO-2022-CN for decoding only, so encoding for the save
        // throws UnsupportedOperationException, and its text is what gets toasted.
        pickEncoding(a, R.id.btn_editor_target_encoding, "Save File Using This Encoding:", "ISO-2022-CN");
        a.editText.setText("changed");
        shadowOf(a).clickMenuItem(R.id.btn_editor_save);
        clickInSaveDialog(R.id.btn_editor_dialog_save);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("java.lang.UnsupportedOperationException", ShadowToast.getTextOfLatestToast());
        // The failed save keeps the original bytes and the modified flag, so the edits are not
        // lost.
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertTrue(a.isModified);
    }
}
