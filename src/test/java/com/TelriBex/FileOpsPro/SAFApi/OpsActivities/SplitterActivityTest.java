/*
 * Drives the file splitter screen under Robolectric against a temporary folder that is published
 * as a document tree. setUp writes the shared 32-byte DATA into data.bin, serves the folder and
 * builds the activity. Each test picks data.bin with a part count through pick, then clicks split
 * or calls its handler, and waits on isSplitting before checking the output text and the bytes on
 * disk. Part files are named after the source plus the zero-padded part total and part index, such
 * as data.binT003P001, and each is compared with a slice of DATA. The static helpers serveTree and
 * item are shared with the text editor test.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.DATA;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.checkPickers;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.gated;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.slice;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import app.model.FileItem;
import app.solraren.FolderPickerDialog;
import app.solraren.SafFilePickerDialog;
import androidx.documentfile.provider.DocumentFile;

import com.TelriBex.FileOpsPro.R;
import com.android.externalstorage.FileTreeProvider;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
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
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import testsupport.DocumentTrees;

@RunWith(RobolectricTestRunner.class)
public class SplitterActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SplitterActivity a;
    private File dir;
    private FileItem root;

    /** Serves root through the documents-provider stand-in and returns the item a picker gives for its tree. */
    public static FileItem serveTree(File root) {
        DocumentTrees.serve(root);
        Context ctx = RuntimeEnvironment.getApplication();
        // The tree's document id is "primary:", so children get ids of the form "primary:<name>",
        // and the preview prints them as primary/<name>.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:");
        return new FileItem(null, null, null, null, null, tree, null, DocumentFile.fromTreeUri(ctx, tree));
    }

    /** The item a picker hands over for the child name of folder: size in path, as the pickers fill it. */
    public static FileItem item(FileItem folder, String name) throws Exception {
        // Lists the folder's DocumentFile and matches the child by exact name, filling id, mime
        // type, size, last-modified time, URI, parent and DocumentFile the same way a picker
        // would.
        for (DocumentFile d : folder.documentFile.listFiles()) {
            if (name.equals(d.getName())) {
                Uri uri = d.getUri();
                String id = DocumentsContract.getDocumentId(uri);
                File f = FileTreeProvider.fileFor(id);
                return new FileItem(id, FileTreeProvider.mimeOf(f), name, String.valueOf(d.length()),
                        String.valueOf(f.lastModified()), uri, folder, d);
            }
        }
        // A missing child fails the test with a message that names it, instead of handing a null
        // item to the activity.
        throw new AssertionError("no " + name);
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // The source file must exist before serveTree so the served tree already lists it.
        Files.write(new File(dir, "data.bin").toPath(), DATA);
        root = serveTree(dir);
        // setup() takes the activity through create, start and resume, so its views and watchers
        // are live before any test touches them.
        a = Robolectric.buildActivity(SplitterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, so tearing it down here keeps one test's instance
        // from carrying over into the next.
        Glide.tearDown();
    }

    private String output() {
        return a.outputText.getText().toString();
    }

    /**
     * The part count is set before the file is picked, so the preview built by onFilePicked
     * already uses that count.
     */
    private void pick(String parts) throws Exception {
        a.targetPartsInput.setText(parts);
        a.onFilePicked(item(root, "data.bin"), "");
    }

    private byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void selectButtonsOpenThePickers() {
        // Checks that each select button opens its picker dialog, given by tag and class.
        checkPickers(a, R.id.btn_select_splitter, R.id.btn_select_dest_folder_splitter, 78231,
                "DocSingleFilePickerDialog", SafFilePickerDialog.class, "DocFolderPickerDialog", FolderPickerDialog.class);
    }

    @Test
    public void pickingAFileShowsThePartPreview() throws Exception {
        // 32 bytes over 3 parts gives 32 / 3 = 10 bytes each, and the last part also takes the
        // remainder of 2, so it holds 12.
        pick("3");
        assertEquals("File Path: primary/data.bin\t (32 Byte)\n\n"
                + "data.binT003P001\t (10 Byte)\ndata.binT003P002\t (10 Byte)\ndata.binT003P003\t (12 Byte)\n"
                + "\n --> Hit the Split button to start splitting file\n\n", output());
        // The progress bar advances once per part, so its maximum equals the part count.
        assertEquals(3, a.progressBar.getMax());
        assertEquals(View.INVISIBLE, a.listBackground.getVisibility());
    }

    @Test
    public void changingThePartCountRebuildsThePreview() throws Exception {
        pick("5");
        // Editing the count re-runs the preview without a new pick; 4 parts of 32 bytes are 8
        // bytes each.
        a.targetPartsInput.setText("4");
        assertTrue(output().endsWith("data.binT004P004\t (8 Byte)\n\n --> Hit the Split button to start splitting file\n\n"));
        a.targetPartsInput.setText("");
        assertTrue(output().endsWith("\n\nPlease insert number of target parts"));
        a.targetPartsInput.setText("0");
        // Zero falls outside the accepted range of 2 to 999, so the preview is replaced by the
        // range message.
        assertTrue(output().endsWith("\n\nTarget parts should be 2 - 999"));
    }

    @Test
    public void splitWritesNumberedPartsBesideTheSource() throws Exception {
        pick("3");
        a.findViewById(R.id.btn_splitter_split).performClick();
        // The split runs off the main thread, so the test polls isSplitting until the job has
        // finished.
        waitFor(() -> !a.isSplitting);
        assertArrayEquals(slice(0, 10), read(new File(dir, "data.binT003P001")));
        assertArrayEquals(slice(10, 20), read(new File(dir, "data.binT003P002")));
        assertArrayEquals(slice(20, 32), read(new File(dir, "data.binT003P003")));
        assertTrue(output().contains("data.binT003P003 Generated successfully\n"));
        // With no destination chosen, the parts are written beside the source, shown here as
        // /primary/.
        assertTrue(output().endsWith(" --> Job successfully done\n\n --> Files can be found at: \n --> /primary/\n\n"
                + "Please remember to retain file names as they are important when joining the files later.\n\n"));
        // After a finished job the button label and the select button are restored, and
        // selectedFile is cleared, so a further split needs a new pick.
        assertEquals("Split", a.splitButton.getText().toString());
        assertTrue(a.selectButton.isEnabled());
        assertNull(a.selectedFile);
    }

    @Test
    public void splitGoesToTheChosenFolder() throws Exception {
        File out = tmp.newFolder("out");
        pick("2");
        // Picks the out folder as destination; the second argument becomes the label text checked
        // next.
        a.onFolderSelected(item(root, "out"), "out");
        assertEquals("out", a.destFolderText.getText().toString());
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.isSplitting);
        assertArrayEquals(slice(0, 16), read(new File(out, "data.binT002P001")));
        assertArrayEquals(slice(16, 32), read(new File(out, "data.binT002P002")));
        assertTrue(output().contains(" --> primary/out\n\n"));
        // The destination label is reset once the job ends, so the next job defaults to the source
        // folder again.
        assertEquals(a.getString(R.string.splitter_label_select_dest_folder), a.destFolderText.getText().toString());
    }

    @Test
    public void splitRefusesBadCountsAndStopsAtANameClash() throws Exception {
        // 1000 is one above the top of the range, so the click only prints the range message and
        // starts no job.
        pick("1000");
        a.BtnSplitter_Split_Click(null);
        assertTrue(output().endsWith("Target parts should be 2 - 999"));
        a.targetPartsInput.setText("");
        a.BtnSplitter_Split_Click(null);
        assertEquals("No target parts selected", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isSplitting);
        // Only data.bin is in the folder, which shows that neither refused click wrote any part.
        assertEquals(1, dir.list().length);

        // Places a one-byte file where part 2 will go; the job writes part 1, stops at the clash
        // without overwriting that file and never reaches part 3.
        Files.write(new File(dir, "data.binT003P002").toPath(), new byte[] {7});
        pick("3");
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.isSplitting);
        assertArrayEquals(slice(0, 10), read(new File(dir, "data.binT003P001")));
        assertArrayEquals(new byte[] {7}, read(new File(dir, "data.binT003P002")));
        assertFalse(new File(dir, "data.binT003P003").exists());
        assertTrue(output().endsWith("data.binT003P001 Generated successfully\n"
                + "data.binT003P002\nError: There is a file / folder with same name exists at this location!\n"));
    }

    @Test
    public void aTooLargeCountIsRefusedLikeTheTextWatcherDoes() throws Exception {
        pick("3");
        // 99999999999 is beyond the int range, so parsing throws NumberFormatException, and its
        // message is what the toast shows.
        a.targetPartsInput.setText("99999999999");
        a.BtnSplitter_Split_Click(null);
        assertEquals("For input string: \"99999999999\"", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isSplitting);
    }

    @Test
    public void aFailedSplitIsNotShownAsDone() throws Exception {
        pick("3");
        // The source is deleted after the pick, so reading fails inside the job; the toast names
        // the file and no success text is printed.
        assertTrue(new File(dir, "data.bin").delete());
        a.BtnSplitter_Split_Click(null);
        waitFor(() -> !a.isSplitting);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("data.bin"));
        assertFalse(output().contains("Generated") || output().contains("done"));
    }

    @Test
    public void cancelStopsBeforeTheNextPart() throws Exception {
        // backgroundHandler is replaced with one built by gated from these latches; the test waits
        // on reached and only lets the job go on once it counts down gate.
        CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
        a.backgroundHandler = gated(reached, gate);
        pick("3");
        a.BtnSplitter_Split_Click(null);
        // Back while a job is running opens the running dialog instead of leaving, and No keeps
        // the job going.
        a.onBackPressed();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_process_running_dialog);
        assertEquals("Splitter process is running!", title.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_process_running_dialog_no).performClick();
        assertTrue(a.isSplitting);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        // A second click on split while running opens the same dialog, and Yes asks the job to
        // cancel.
        a.BtnSplitter_Split_Click(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_process_running_dialog_yes).performClick();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // The split button stays disabled until the job has actually stopped.
        assertFalse(a.splitButton.isEnabled());
        // Releasing the gate lets the job notice the cancel before it writes part 2, so only part
        // 1 is on disk.
        gate.countDown();
        waitFor(() -> output().contains("Job was cancelled"));
        assertArrayEquals(slice(0, 10), read(new File(dir, "data.binT003P001")));
        assertFalse(new File(dir, "data.binT003P002").exists());
        // Once no job is running, back finishes the activity directly.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void clearResetsTheScreen() throws Exception {
        pick("3");
        // Sets a destination first so the clear can be seen resetting it.
        a.onFolderSelected(root, "root");
        a.findViewById(R.id.btn_splitter_clear).performClick();
        // Clearing puts the part count back to 5 and restores the output text and destination
        // label from resources.
        assertEquals("5", a.targetPartsInput.getText().toString());
        assertEquals(a.getString(R.string.splitter_output), output());
        assertEquals(a.getString(R.string.splitter_label_select_dest_folder), a.destFolderText.getText().toString());
        assertNull(a.selectedFile);
        assertNull(a.destFolder);
        assertEquals(View.VISIBLE, a.listBackground.getVisibility());
        // With no file selected after clear, split starts nothing.
        a.BtnSplitter_Split_Click(null);
        assertFalse(a.isSplitting);
    }
}
