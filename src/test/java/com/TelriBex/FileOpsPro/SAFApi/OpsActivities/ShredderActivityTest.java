/*
 * Robolectric tests for ShredderActivity on files served as a document tree, using shared helpers
 * from the file-IO and cryptor tests. Each test stores the pass count and the two keep options in
 * preferences, builds the activity, selects FileItems, presses shred and waits on jobRunning or
 * jobCanceling. Three outcomes are checked: files deleted, files overwritten and renamed to a
 * temporary-pattern name, and files overwritten in place once per pass. Further tests cover
 * cancellation mid-job, taps made during a run, providers that refuse a rename or delete, and the
 * per-file result lines in selectedNames.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.confirmCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.declineCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.read;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.waitWhile;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.write;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivityTest.DONE;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivityTest.TMP_NAME;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivityTest.assertOverwritten;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivityTest.prefs;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivityTest.pressShred;
import static com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivityTest.folder;
import static com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivityTest.item;
import static com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivityTest.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.model.FileItem;
import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.ForwardingDocumentFile;
import testsupport.DocumentTrees;

@RunWith(RobolectricTestRunner.class)
public class ShredderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the temp folder through the documents-provider stand-in. */
    @Before
    public void serve() {
        DocumentTrees.serve(tmp.getRoot());
    }

    private static ShredderActivity start(int passes, boolean keepFiles, boolean keepNames) {
        // commit() writes synchronously, so the values are stored before the activity is built and
        // reads them.
        prefs().edit().putInt("Shredder_Passes", passes).putBoolean("cbKeepFilesPref", keepFiles)
                .putBoolean("cbKeepNamesPref", keepNames).commit();
        return Robolectric.buildActivity(ShredderActivity.class).setup().get();
    }

    /** One file in each of two folders, so that two renames never meet in one folder. */
    private ArrayList<FileItem> twoFolders(File one, File two, int sizeA, int sizeB) throws Exception {
        write(one, "a.txt", sizeA);
        write(two, "b.txt", sizeB);
        // b's folder is listed first, so a before b in selectedNames shows the selection gets
        // sorted.
        ArrayList<FileItem> list = items(folder(two), "b.txt");
        list.addAll(items(folder(one), "a.txt"));
        return list;
    }

    @Test
    public void withBothOptionsOffTheFilesAreGone() throws Exception {
        File one = tmp.newFolder("one"), two = tmp.newFolder("two");
        ShredderActivity act = start(1, false, false);
        act.onFilesSelected(twoFolders(one, two, 30, 1050));
        pressShred(act.shredButton);
        waitWhile(() -> act.jobRunning);
        // With neither option, nothing remains in either folder.
        assertEquals(0, one.list().length + two.list().length);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.selectedNames);
        assertEquals("Shred", act.shredButton.getText().toString());
        assertTrue(act.selectButton.isEnabled() && act.keepFilesCheckBox.isEnabled());
    }

    @Test
    public void keepFilesWithoutKeepNamesLeavesOverwrittenTmpFiles() throws Exception {
        File one = tmp.newFolder("one"), two = tmp.newFolder("two");
        ShredderActivity act = start(1, true, false);
        act.onFilesSelected(twoFolders(one, two, 1050, 50));
        pressShred(act.shredButton);
        waitWhile(() -> act.jobRunning);
        File[] a = one.listFiles(), b = two.listFiles();
        assertEquals(1, a.length);
        // Keeping files without names leaves each file under a name matching TMP_NAME, at its
        // original size, overwritten for one pass.
        assertTrue(a[0].getName().matches(TMP_NAME));
        assertOverwritten(a[0], 1050, 1);
        assertEquals(1, b.length);
        assertTrue(b[0].getName().matches(TMP_NAME));
        assertOverwritten(b[0], 50, 1);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.selectedNames);
    }

    @Test
    public void bothOptionsOnOverwriteInPlaceOncePerPass() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a.txt", 1050);
        write(dir, "b.txt", 50);
        ShredderActivity act = start(2, true, true);
        act.onFilesSelected(items(folder(dir), "b.txt", "a.txt"));
        pressShred(act.shredButton);
        waitWhile(() -> act.jobRunning);
        assertOverwritten(new File(dir, "a.txt"), 1050, 2);
        assertOverwritten(new File(dir, "b.txt"), 50, 2);
        // In-place shredding keeps the original names and adds no temporary files, so the folder
        // still holds exactly two.
        assertEquals(2, dir.list().length);
        assertEquals(Arrays.asList("a.txt" + DONE, "b.txt" + DONE), act.selectedNames);
    }

    @Test
    public void shredWithNothingSelectedOnlyTellsSo() {
        ShredderActivity act = start(1, false, false);
        act.shredButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message appears in the material snackbar; no confirmation dialog opens and no job
        // starts.
        TextView bar = act.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please select file(s) first.", bar.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(act.jobRunning);
    }

    @Test
    public void backDuringARunCancelsAfterTheCurrentFile() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a", 300);
        byte[] before = read(write(dir, "b", 300));
        FileItem parent = folder(dir);
        // The gated wrapper blocks the worker on a until gate is counted down, and putting it
        // first makes it the file being shredded during the test.
        CryptorActivityTest.GatedDoc gated = new CryptorActivityTest.GatedDoc(parent.documentFile.findFile("a"));
        ArrayList<FileItem> list = items(parent, "b");
        list.add(0, item(parent, gated));
        ShredderActivity act = start(1, false, false);
        act.onFilesSelected(list);
        pressShred(act.shredButton);
        // Idling applies the start step's UI: Cancel text and locked selection buttons.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", act.shredButton.getText().toString());
        assertFalse(act.selectButton.isEnabled() || act.clearAllButton.isEnabled());

        act.onBackPressed();
        // Back during a run asks for confirmation; accepting it disables the shred button until
        // the job stops.
        assertEquals("Shredder process is running!", confirmCancel());
        assertFalse(act.shredButton.isEnabled());
        ShadowToast.reset();
        // A second back while cancelling only repeats the toast.
        act.onBackPressed();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        gated.gate.countDown();
        waitWhile(() -> act.jobCanceling);
        assertEquals("Job was cancelled", ShadowToast.getTextOfLatestToast());
        // The current file a is still shredded after the cancel, while b is never touched and
        // keeps its bytes.
        assertFalse(new File(dir, "a").exists());
        assertArrayEquals(before, read(new File(dir, "b")));
        assertEquals(Arrays.asList("a" + DONE), act.selectedNames);
        // Once idle, back finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void clearOrANewSelectionDuringARunLeaveTheJobAlone() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a", 300);
        write(dir, "b", 300);
        write(dir, "c", 300);
        byte[] before = read(write(dir, "d", 300));
        FileItem parent = folder(dir);
        CryptorActivityTest.GatedDoc gated = new CryptorActivityTest.GatedDoc(parent.documentFile.findFile("a"));
        ArrayList<FileItem> list = items(parent, "b");
        list.add(0, item(parent, gated));
        ShredderActivity act = start(1, false, false);
        act.onFilesSelected(list);
        pressShred(act.shredButton);
        // Taps that come before the start step has locked the buttons.
        act.findViewById(R.id.btnClearAll).performClick();
        // Clear and a new selection made during a run each ask for confirmation; declining leaves
        // the running job and its selection unchanged.
        assertEquals("Shredder process is running!", declineCancel());
        act.onFilesSelected(items(parent, "c", "d"));
        assertEquals("Shredder process is running!", declineCancel());
        gated.gate.countDown();
        waitWhile(() -> act.jobRunning);
        assertEquals(Arrays.asList("a" + DONE, "b" + DONE), act.selectedNames);
        // Only a and b were shredded, and c and d remain, with d's bytes unchanged.
        assertEquals(2, dir.list().length);
        assertArrayEquals(before, read(new File(dir, "d")));
    }

    /** The file's item, whose provider refuses either the rename or the delete. */
    private static FileItem refusing(FileItem parent, String name, boolean rename) {
        DocumentFile doc = parent.documentFile.findFile(name);
        return item(parent, new ForwardingDocumentFile(doc) {
            @Override
            public boolean renameTo(String displayName) {
                // With rename true the rename is always refused and delete goes through; with
                // rename false it is the other way round.
                return !rename && super.renameTo(displayName);
            }

            @Override
            public boolean delete() {
                return rename && super.delete();
            }
        });
    }

    @Test
    public void aRefusedRenameOrDeleteIsAnErrorWhenTheFileStays() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a", 300);
        write(dir, "b", 300);
        write(dir, "c", 300);
        FileItem parent = folder(dir);
        ShredderActivity keep = start(1, true, false);
        keep.onFilesSelected(new ArrayList<>(Arrays.asList(refusing(parent, "a", true))));
        pressShred(keep.shredButton);
        waitWhile(() -> keep.jobRunning);
        // When files are kept, a refused rename is reported as an error, although the content was
        // already overwritten under the old name.
        assertEquals(Arrays.asList("a\nError: File could not be renamed"), keep.selectedNames);
        assertOverwritten(new File(dir, "a"), 300, 1);

        ShredderActivity gone = start(1, false, false);
        gone.onFilesSelected(new ArrayList<>(Arrays.asList(refusing(parent, "b", false), refusing(parent, "c", true))));
        pressShred(gone.shredButton);
        waitWhile(() -> gone.jobRunning);
        // b is renamed to a temporary name and then refuses deletion, which is an error. c refuses
        // the rename, but deleting it under its own name still counts as done.
        assertEquals(Arrays.asList("b\nError: File could not be deleted", "c" + DONE), gone.selectedNames);
        File[] left = dir.listFiles((d, name) -> !name.equals("a"));
        assertEquals(1, left.length);
        // The one file left besides a is b's, under its temporary name.
        assertTrue(left[0].getName().matches(TMP_NAME));
    }

    @Test
    public void keepOptionsAreSavedAndKeepNamesNeedsKeepFiles() {
        ShredderActivity act = start(1, false, true);
        // Keep-names is hidden while keep-files is off, even if keep-names is stored as on.
        assertEquals(View.INVISIBLE, act.keepNamesCheckBox.getVisibility());
        act.keepFilesCheckBox.setChecked(true);
        assertEquals(View.VISIBLE, act.keepNamesCheckBox.getVisibility());
        assertTrue(prefs().getBoolean("cbKeepFilesPref", false));
        act.keepFilesCheckBox.setChecked(false);
        // Unticking keep-files also unticks keep-names and saves both as false, so keep-names
        // never stays on without keep-files.
        assertFalse(act.keepNamesCheckBox.isChecked());
        assertEquals(View.INVISIBLE, act.keepNamesCheckBox.getVisibility());
        assertFalse(prefs().getBoolean("cbKeepNamesPref", true));
        assertFalse(prefs().getBoolean("cbKeepFilesPref", true));
        assertEquals(View.VISIBLE, start(1, true, false).keepNamesCheckBox.getVisibility());
    }

    @Test
    public void selectAsksForStorageAndClearEmptiesTheSelection() throws Exception {
        ShredderActivity act = start(1, false, false);
        act.selectButton.performClick();
        assertEquals(78231, shadowOf(act).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; a denial ends with a toast.
        act.onRequestPermissionsResult(78231, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());

        write(tmp.getRoot(), "b", 1);
        write(tmp.getRoot(), "a", 1);
        act.onFilesSelected(items(folder(tmp.getRoot()), "b", "a"));
        assertEquals("2", act.fileCountText.getText().toString());
        // The count shows 2 and the list is sorted, so a comes before b even though b was given
        // first.
        assertEquals("a", act.fileItems.get(0).name);
        act.findViewById(R.id.btnClearAll).performClick();
        assertTrue(act.fileItems.isEmpty());
        assertEquals("", act.fileCountText.getText().toString());
        assertEquals(View.VISIBLE, act.listBackground.getVisibility());
    }
}
