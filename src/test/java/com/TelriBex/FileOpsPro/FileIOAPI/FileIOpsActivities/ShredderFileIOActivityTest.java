/*
 * Robolectric tests for the shredder screen. Each test first writes the pass count and the two
 * keep options into the shared preferences that the activity reads at setup. It then hands the
 * activity a selection through onFilesSelected and confirms the run through the dialog. It waits
 * on the activity's running or canceled flag before checking what is left on disk and in
 * fileNames. The selection, cancel and file helpers come from CryptorFileIOActivityTest, and
 * pressShred, assertOverwritten and prefs are public so other tests can reuse them.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.confirmCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.declineCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.files;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.read;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.waitWhile;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import app.fileio.file.ExtendedFile;

@RunWith(RobolectricTestRunner.class)
public class ShredderFileIOActivityTest {
    /**
     * Suffix that each entry in fileNames ends with after its file is shredded; a failed file gets
     * "\nError: ..." instead.
     */
    public static final String DONE = "\nShredded successfully";
    /**
     * Regex for the name a kept file gets when its name is not kept: eight digits, an underscore,
     * six digits, a dot, three digits and ".tmp".
     */
    public static final String TMP_NAME = "\\d{8}_\\d{6}\\.\\d{3}\\.tmp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The preferences file the activity reads its options from; tests write to it before setup and
     * read it back to check that changes were saved.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    private static ShredderFileIOActivity start(int passes, boolean keepFiles, boolean keepNames) {
        // commit rather than apply, so the values are stored before buildActivity runs onCreate
        // and reads them.
        prefs().edit().putInt("Shredder_Passes", passes).putBoolean("cbKeepFilesPref", keepFiles)
                .putBoolean("cbKeepNamesPref", keepNames).commit();
        return Robolectric.buildActivity(ShredderFileIOActivity.class).setup().get();
    }

    /** Presses Shred and Yes in the confirmation dialog. */
    public static void pressShred(View shredButton) {
        shredButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_task_confirmation_dialog_yes).performClick();
    }

    /** The shredder's overwrite: each pass writes 100 lines of (length / 100) characters of its set. */
    public static void assertOverwritten(File file, int originalLength, int passes) throws Exception {
        int length = originalLength;
        // Each pass raises the length to the next multiple of 100 above it: 1050 becomes 100 * (10
        // + 1) = 1100, and a second pass makes it 1200; 50 becomes 100, and 300 becomes 400.
        for (int n = 0; n < passes; n++) length = 100 * (length / 100 + 1);
        String text = new String(read(file), StandardCharsets.US_ASCII);
        // Each of the 100 lines holds length / 100 - 1 characters plus a newline, so the file is
        // exactly length bytes: at 1100 that is 10 characters per line, and at 100 the file is 100
        // bare newlines.
        assertTrue(text.matches("([a-z0-9!@#$%^&*()\\-_+<>?|~]{" + (length / 100 - 1) + "}\n){100}"));
    }

    @Test
    public void withBothOptionsOffTheFilesAreGone() throws Exception {
        File one = tmp.newFolder("one"), two = tmp.newFolder("two");
        ShredderFileIOActivity act = start(1, false, false);
        // Passed as b then a, yet fileNames is expected in name order, so the activity sorts the
        // selection.
        act.onFilesSelected(files(write(two, "b.txt", 1050), write(one, "a.txt", 30)));
        pressShred(act.shredButton);
        waitWhile(() -> act.isRunning);
        // With neither option set both files are deleted outright, leaving both folders empty.
        assertEquals(0, one.list().length + two.list().length);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.fileNames);
        // After the run the button shows its idle label again and the controls locked during the
        // run are enabled.
        assertEquals("Shred", act.shredButton.getText().toString());
        assertTrue(act.selectButton.isEnabled() && act.keepFilesCheckBox.isEnabled());
    }

    @Test
    public void keepFilesWithoutKeepNamesLeavesOverwrittenTmpFiles() throws Exception {
        File one = tmp.newFolder("one"), two = tmp.newFolder("two");
        ShredderFileIOActivity act = start(1, true, false);
        act.onFilesSelected(files(write(one, "a.txt", 1050), write(two, "b.txt", 50)));
        pressShred(act.shredButton);
        waitWhile(() -> act.isRunning);
        File[] a = one.listFiles(), b = two.listFiles();
        assertEquals(1, a.length);
        // Kept without names, each file stays in its own folder under a new name matching
        // TMP_NAME, overwritten once: 1050 bytes become 1100 and 50 become 100.
        assertTrue(a[0].getName().matches(TMP_NAME));
        assertOverwritten(a[0], 1050, 1);
        assertEquals(1, b.length);
        assertTrue(b[0].getName().matches(TMP_NAME));
        assertOverwritten(b[0], 50, 1);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.fileNames);
    }

    @Test
    public void bothOptionsOnOverwriteInPlaceOncePerPass() throws Exception {
        File dir = tmp.getRoot();
        ShredderFileIOActivity act = start(2, true, true);
        act.onFilesSelected(files(write(dir, "a.txt", 1050), write(dir, "b.txt", 50)));
        pressShred(act.shredButton);
        waitWhile(() -> act.isRunning);
        // Two passes in place: 1050 ends at 1200 bytes and 50 at 200, both still under their
        // original names.
        assertOverwritten(new File(dir, "a.txt"), 1050, 2);
        assertOverwritten(new File(dir, "b.txt"), 50, 2);
        // No temp or extra files are left beside the two originals.
        assertEquals(2, dir.list().length);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.fileNames);
    }

    @Test
    public void shredWithNothingSelectedOnlyTellsSo() {
        ShredderFileIOActivity act = start(1, false, false);
        act.shredButton.performClick();
        // Idle the main looper so the snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView bar = act.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please select file(s) first.", bar.getText().toString());
        // With an empty selection no confirmation dialog opens and no run starts.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(act.isRunning);
    }

    @Test
    public void backDuringARunCancelsAfterTheCurrentFile() throws Exception {
        File dir = tmp.getRoot();
        CryptorFileIOActivityTest.GatedFile a = new CryptorFileIOActivityTest.GatedFile(write(dir, "a", 300));
        File b = write(dir, "b", 300);
        byte[] before = read(b);
        ArrayList<ExtendedFile> list = files(b);
        // The gated file goes first, so the run is held on it until its gate is opened.
        list.add(0, a);
        ShredderFileIOActivity act = start(1, false, false);
        act.onFilesSelected(list);
        pressShred(act.shredButton);
        // Idling lets the start step run, which relabels the button to Cancel and locks selecting
        // and clearing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", act.shredButton.getText().toString());
        assertFalse(act.selectButton.isEnabled() || act.clearAllButton.isEnabled());

        // The first back press shows the running dialog; confirmCancel reads its title and accepts
        // the cancel, which disables the shred button until the job stops.
        act.onBackPressed();
        assertEquals("Shredder process is running!", confirmCancel());
        assertFalse(act.shredButton.isEnabled());
        // Reset so the next toast check sees only the toast from the second back press.
        ShadowToast.reset();
        act.onBackPressed();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // Opening the gate lets a finish; the cancel then takes effect before b is started.
        a.gate.countDown();
        waitWhile(() -> act.isCanceled);
        assertEquals("Job was cancelled", ShadowToast.getTextOfLatestToast());
        // a is shredded and listed as done, while b keeps its exact bytes and never enters
        // fileNames.
        assertFalse(new File(dir, "a").exists());
        assertArrayEquals(before, read(b));
        assertEquals(Arrays.asList("a" + DONE), act.fileNames);
        // Once nothing is running, back leaves the screen instead of asking again.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void clearOrANewSelectionDuringARunLeaveTheJobAlone() throws Exception {
        File dir = tmp.getRoot();
        CryptorFileIOActivityTest.GatedFile a = new CryptorFileIOActivityTest.GatedFile(write(dir, "a", 300));
        ArrayList<ExtendedFile> list = files(write(dir, "b", 300));
        list.add(0, a);
        File d = write(dir, "d", 300);
        byte[] before = read(d);
        ShredderFileIOActivity act = start(1, false, false);
        act.onFilesSelected(list);
        pressShred(act.shredButton);
        // Taps that come before the start step has locked the buttons.
        act.findViewById(R.id.btnClearAll).performClick();
        // Clear while busy only opens the running dialog; declining it leaves the selection and
        // the job unchanged.
        assertEquals("Shredder process is running!", declineCancel());
        // A new selection is also refused while busy, so c and d are not added.
        act.onFilesSelected(files(write(dir, "c", 300), d));
        assertEquals("Shredder process is running!", declineCancel());
        a.gate.countDown();
        waitWhile(() -> act.isRunning);
        // Only a and b are shredded; c and d remain as the two files in the folder, with d's bytes
        // unchanged.
        assertEquals(Arrays.asList("a" + DONE, "b" + DONE), act.fileNames);
        assertEquals(2, dir.list().length);
        assertArrayEquals(before, read(d));
    }

    /** A file whose rename is refused. */
    private static ArrayList<ExtendedFile> refusingRename(File file) {
        // The list holds one ExtendedFile whose renameTo always reports failure; its other file
        // operations are inherited unchanged.
        ArrayList<ExtendedFile> list = new ArrayList<>();
        list.add(new ExtendedFile(file.getPath()) {
            @Override
            public boolean renameTo(File dest) {
                return false;
            }
        });
        return list;
    }

    @Test
    public void aRefusedRenameIsAnErrorOnlyWhenTheFileIsKept() throws Exception {
        File dir = tmp.getRoot();
        ShredderFileIOActivity keep = start(1, true, false);
        keep.onFilesSelected(refusingRename(write(dir, "a", 300)));
        pressShred(keep.shredButton);
        waitWhile(() -> keep.isRunning);
        // When the file is kept without its name, the refused rename is reported as an error, yet
        // the content is already overwritten under the old name: 300 bytes become 400.
        assertEquals(Arrays.asList("a\nError: File could not be renamed"), keep.fileNames);
        assertOverwritten(new File(dir, "a"), 300, 1);

        ShredderFileIOActivity gone = start(1, false, false);
        gone.onFilesSelected(refusingRename(write(dir, "b", 300)));
        pressShred(gone.shredButton);
        waitWhile(() -> gone.isRunning);
        // When the file is not kept, a refused rename does not stop the shred: b is reported done
        // and deleted, leaving only a.
        assertEquals(Arrays.asList("b" + DONE), gone.fileNames);
        assertArrayEquals(new String[]{"a"}, dir.list());
    }

    @Test
    public void keepOptionsAreSavedAndKeepNamesNeedsKeepFiles() {
        ShredderFileIOActivity act = start(1, false, true);
        // A stored keepNames of true still leaves its checkbox hidden while keepFiles is off.
        assertEquals(View.INVISIBLE, act.keepNamesCheckBox.getVisibility());
        act.keepFilesCheckBox.setChecked(true);
        assertEquals(View.VISIBLE, act.keepNamesCheckBox.getVisibility());
        // Checking keepFiles saves the change at once and reveals keepNames.
        assertTrue(prefs().getBoolean("cbKeepFilesPref", false));
        act.keepFilesCheckBox.setChecked(false);
        // Unchecking keepFiles also unchecks and hides keepNames, and both false values are saved.
        assertFalse(act.keepNamesCheckBox.isChecked());
        assertEquals(View.INVISIBLE, act.keepNamesCheckBox.getVisibility());
        assertFalse(prefs().getBoolean("cbKeepNamesPref", true));
        assertFalse(prefs().getBoolean("cbKeepFilesPref", true));
        // When the activity starts with keepFiles on, keepNames is visible from setup.
        assertEquals(View.VISIBLE, start(1, true, false).keepNamesCheckBox.getVisibility());
    }

    @Test
    public void selectAsksForStorageAndClearEmptiesTheSelection() throws Exception {
        ShredderFileIOActivity act = start(1, false, false);
        act.selectButton.performClick();
        // Without a storage grant, Select first requests permission under this request code.
        assertEquals(96857, shadowOf(act).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; the denial is reported by a toast.
        act.onRequestPermissionsResult(96857, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());

        act.onFilesSelected(files(write(tmp.getRoot(), "b", 1), write(tmp.getRoot(), "a", 1)));
        // The count shows the number of selected files and the list is sorted, so a comes first.
        assertEquals("2", act.fileCountText.getText().toString());
        assertEquals("a", act.files.get(0).getName());
        act.findViewById(R.id.btnClearAll).performClick();
        assertTrue(act.files.isEmpty());
        // Clearing empties the list, blanks the count and shows the empty-list background again.
        assertEquals("", act.fileCountText.getText().toString());
        assertEquals(View.VISIBLE, act.listBackground.getVisibility());
    }
}
