/*
 * Robolectric tests for the splitter screen, which splits one selected file into a chosen number
 * of parts. The parts are named by total and index and written beside the source or into a picked
 * folder. Each test writes the 32-byte DATA to data.bin, builds the activity, sets the part count,
 * picks the file and splits. It then uses waitFor to run the main looper until the worker thread's
 * posts have cleared processing. The helpers waitFor, gated, checkPickers and slice are public and
 * static so other activity tests can share them; gated holds a worker's post so that a cancel
 * lands between parts.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.filepicker.FilePickerDialog;
import app.fileio.file.ExtendedFile;
import app.main.file.browser.picker.SingleFilePickerDialog;

import com.TelriBex.FileOpsPro.R;
import com.bumptech.glide.Glide;

import org.junit.After;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplitterFileIOActivityTest {
    /** 32 bytes: three parts of 10, 10 and 12 bytes. */
    public static final byte[] DATA = "0123456789abcdefghijKLMNOPQRSTUV".getBytes();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh activity built in setUp for each test.
     */
    private SplitterFileIOActivity a;
    /**
     * data.bin in the temporary folder, filled with DATA before each test.
     */
    private File src;

    /** Runs the main looper until done holds; the jobs run on their own threads and post back. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit, so a job that never finishes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Worker threads post their results to the main looper, which under Robolectric runs
            // them only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A main-looper handler whose posts from a worker thread mark reached, then wait until the gate opens. */
    public static Handler gated(CountDownLatch reached, CountDownLatch gate) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                try {
                    // Only posts from other threads are held; posts from the main thread pass
                    // straight through, so the looper itself is never blocked.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        reached.countDown();
                        // The wait gives up after ten seconds and an interrupt is swallowed;
                        // either way the message is still delivered below.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
    }

    /** The select buttons ask for storage first (a denial shows a toast), then open the pickers under their tags. */
    public static void checkPickers(AppCompatActivity a, int fileButton, int folderButton, int fileCode,
                                    String fileTag, Class<?> fileType, String folderTag, Class<?> folderType) {
        // The first click has no storage grant yet, so it only requests permission.
        a.findViewById(fileButton).performClick();
        assertEquals(fileCode, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(fileCode, new String[] {READ_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());
        // With both permissions granted, the same clicks open the pickers instead of requesting
        // again.
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        a.findViewById(fileButton).performClick();
        a.findViewById(folderButton).performClick();
        // Idle so the fragment transactions commit before the lookups by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fileType.isInstance(a.getSupportFragmentManager().findFragmentByTag(fileTag)));
        assertTrue(folderType.isInstance(a.getSupportFragmentManager().findFragmentByTag(folderTag)));
    }

    /**
     * The expected content of a part: the bytes of DATA from index from up to, but not including,
     * to.
     */
    public static byte[] slice(int from, int to) {
        return Arrays.copyOfRange(DATA, from, to);
    }

    @Before
    public void setUp() throws Exception {
        src = tmp.newFile("data.bin");
        Files.write(src.toPath(), DATA);
        // setup drives create, start and resume, so views and listeners are live when the test
        // begins.
        a = Robolectric.buildActivity(SplitterFileIOActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Glide.tearDown clears Glide's singleton so the next test's activity gets a fresh
        // instance.
        Glide.tearDown();
    }

    private String output() {
        return a.outputText.getText().toString();
    }

    private void pick(String parts) {
        // The count is set before the file, so the preview built on selection uses it.
        a.targetPartsInput.setText(parts);
        a.onFileSelected(new ExtendedFile(src.getAbsolutePath()), "");
    }

    private byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void selectButtonsOpenThePickers() {
        checkPickers(a, R.id.btn_select_splitter, R.id.btn_select_dest_folder_splitter, 96857,
                "FileIOSingleFilePickerDialog", SingleFilePickerDialog.class, "FileIOFolderPickerDialog", FilePickerDialog.class);
    }

    @Test
    public void pickingAFileShowsThePartPreview() {
        a.targetPartsInput.setText("3");
        // Until a file is picked, entering a count only yields the prompt.
        assertEquals("Please select a file", output());
        a.onFileSelected(new ExtendedFile(src.getAbsolutePath()), "");
        // 32 / 3 = 10 bytes per part, and the last part takes the remainder 32 - 20 = 12; each
        // name appends T with the three-digit total, then P with the three-digit index.
        assertEquals("File Path: " + src.getAbsolutePath() + "\t (32 Byte)\n\n"
                + "data.binT003P001\t (10 Byte)\ndata.binT003P002\t (10 Byte)\ndata.binT003P003\t (12 Byte)\n"
                + "\n --> Hit the Split button to start splitting file\n\n", output());
        // The progress bar's maximum equals the part count.
        assertEquals(3, a.progressBar.getMax());
        assertEquals(View.INVISIBLE, a.listBackground.getVisibility());
    }

    @Test
    public void changingThePartCountRebuildsThePreview() {
        pick("5");
        a.targetPartsInput.setText("4");
        // Editing the count rebuilds the preview: 32 / 4 = 8 bytes each, and the last part is also
        // 8.
        assertTrue(output().endsWith("data.binT004P004\t (8 Byte)\n\n --> Hit the Split button to start splitting file\n\n"));
        a.targetPartsInput.setText("");
        // An empty count, or one outside 2 to 999, replaces the part list with a message.
        assertTrue(output().endsWith("\n\nPlease insert number of target parts"));
        a.targetPartsInput.setText("1000");
        assertTrue(output().endsWith("\n\nTarget parts should be 2 - 999"));
    }

    @Test
    public void splitWritesNumberedPartsBesideTheSource() throws Exception {
        pick("3");
        a.findViewById(R.id.btn_splitter_split).performClick();
        // Wait on processing, which the activity clears once the worker's last post has run.
        waitFor(() -> !a.processing);
        File dir = src.getParentFile();
        assertArrayEquals(slice(0, 10), read(new File(dir, "data.binT003P001")));
        assertArrayEquals(slice(10, 20), read(new File(dir, "data.binT003P002")));
        assertArrayEquals(slice(20, 32), read(new File(dir, "data.binT003P003")));
        assertTrue(output().contains("data.binT003P003 Generated successfully\n"));
        // On success the summary names the output folder, and the button label, the select button
        // and the selection are reset.
        assertTrue(output().endsWith(" --> Job successfully done\n\n --> Files can be found at: \n --> " + dir
                + "\n\nPlease remember to retain file names as they are important when joining the files later.\n\n"));
        assertEquals("Split", a.splitButton.getText().toString());
        assertTrue(a.selectFileButton.isEnabled());
        assertNull(a.selectedFile);
    }

    @Test
    public void splitGoesToTheChosenFolder() throws Exception {
        File dst = tmp.newFolder("dst");
        pick("2");
        // Choosing a folder shows its label and sends the parts there instead of beside the
        // source.
        a.onPathChosen(new ExtendedFile(dst.getAbsolutePath()), "dst");
        assertEquals("dst", a.destFolderText.getText().toString());
        // The click handler is called directly; it works with a null view.
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.processing);
        // Two parts split the 32 bytes evenly, 16 and 16.
        assertArrayEquals(slice(0, 16), read(new File(dst, "data.binT002P001")));
        assertArrayEquals(slice(16, 32), read(new File(dst, "data.binT002P002")));
        assertFalse(new File(src.getParentFile(), "data.binT002P001").exists());
        // After the run the folder label reverts to its default text.
        assertEquals(a.getString(R.string.splitter_label_select_dest_folder), a.destFolderText.getText().toString());
    }

    @Test
    public void splitRefusesMissingOrBadCounts() {
        // With no file selected the split does nothing.
        a.BtnSplitter_Split_Click(null);
        assertFalse(a.processing);
        pick("1");
        a.BtnSplitter_Split_Click(null);
        // A count of 1 is refused with the range message and no job starts.
        assertTrue(output().endsWith("Target parts should be 2 - 999"));
        a.targetPartsInput.setText("");
        a.BtnSplitter_Split_Click(null);
        // An empty count is reported by a toast instead.
        assertEquals("No target parts selected", ShadowToast.getTextOfLatestToast());
        assertFalse(a.processing);
        // Only data.bin is in the folder, so no part was written.
        assertEquals(1, src.getParentFile().list().length);
    }

    @Test
    public void aTooLargeCountIsRefusedLikeTheTextWatcherDoes() {
        pick("3");
        a.targetPartsInput.setText("99999999999");
        a.BtnSplitter_Split_Click(null);
        // 99999999999 does not fit in an int, so parsing fails and the toast carries the
        // NumberFormatException message; no job starts.
        assertEquals("For input string: \"99999999999\"", ShadowToast.getTextOfLatestToast());
        assertFalse(a.processing);
    }

    @Test
    public void failuresAreNotShownAsGeneratedOrDone() throws Exception {
        // A directory under the second part's name makes writing that part fail while the others
        // succeed.
        assertTrue(new File(src.getParentFile(), "data.binT003P002").mkdir());
        pick("3");
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.processing);
        // The failed part is listed after the successful ones with its error, and neither the done
        // nor the cancelled summary appears.
        assertTrue(output().contains("data.binT003P001 Generated successfully\ndata.binT003P003 Generated successfully\n"
                + "data.binT003P002\nError: "));
        assertFalse(output().contains("done") || output().contains("cancelled"));

        pick("2");
        // Deleting the source after picking makes the whole job fail: the toast names the file and
        // no part is reported as generated.
        assertTrue(src.delete());
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.processing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("data.bin"));
        assertFalse(output().contains("Generated") || output().contains("done"));
    }

    @Test
    public void cancelStopsBeforeTheNextPart() throws Exception {
        CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
        // Replacing workHandler makes the worker's first post block until the gate opens.
        a.workHandler = gated(reached, gate);
        pick("3");
        a.BtnSplitter_Split_Click(null);
        // Back while processing opens the running dialog; No dismisses it and the job goes on.
        a.onBackPressed();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_process_running_dialog);
        assertEquals("Splitter process is running!", title.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_process_running_dialog_no).performClick();
        assertTrue(a.processing);
        // A second split click while processing acts as cancel and opens the same dialog.
        a.BtnSplitter_Split_Click(null);
        // reached confirms the worker is held at its first post before the cancel is confirmed.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_process_running_dialog_yes).performClick();
        // Yes marks the job as canceling and disables the split button until it stops.
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(a.splitButton.isEnabled());
        gate.countDown();
        // With the gate open, the worker stops before the next part: part 1 is on disk and part 2
        // never is.
        waitFor(() -> output().contains("Job was cancelled"));
        File dir = src.getParentFile();
        assertTrue(new File(dir, "data.binT003P001").exists());
        assertFalse(new File(dir, "data.binT003P002").exists());
        // With no job running, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void clearResetsTheScreen() {
        pick("3");
        a.onPathChosen(new ExtendedFile(tmp.getRoot().getAbsolutePath()), "root");
        a.findViewById(R.id.btn_splitter_clear).performClick();
        // Clear restores the default count of 5 and the default output and folder texts, drops the
        // file and folder, and shows the empty background.
        assertEquals("5", a.targetPartsInput.getText().toString());
        assertEquals(a.getString(R.string.splitter_output), output());
        assertEquals(a.getString(R.string.splitter_label_select_dest_folder), a.destFolderText.getText().toString());
        assertNull(a.selectedFile);
        assertNull(a.destFolder);
        assertEquals(View.VISIBLE, a.listBackground.getVisibility());
        // With the selection cleared, split starts nothing.
        a.BtnSplitter_Split_Click(null);
        assertFalse(a.processing);
    }
}
