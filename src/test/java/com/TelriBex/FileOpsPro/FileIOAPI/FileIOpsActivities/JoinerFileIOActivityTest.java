/*
 * Robolectric tests for the joiner activity, which rebuilds one file from parts whose names add a
 * T003 and P001 to P003 suffix to the original name. Each test writes the original data.bin and
 * its three parts into a temporary folder. A join beside the parts therefore finds data.bin taken
 * and produces 0_data.bin. Selections are fed straight into onFilesSelected and onPathChosen
 * instead of going through the pickers. Background joins are awaited by polling the joining flag,
 * and the cancel test holds the worker with a gated handler so it can act mid-job.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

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

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.filepicker.FilePickerDialog;
import app.filepicker.MultiFilePickerDialog;
import app.fileio.file.ExtendedFile;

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
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JoinerFileIOActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private JoinerFileIOActivity a;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // The original is kept beside the parts, so a join into this folder must choose a name
        // other than data.bin.
        Files.write(new File(dir, "data.bin").toPath(), DATA);
        // The three slices together cover all of DATA, so the rebuilt file can be compared with it
        // byte for byte.
        Files.write(new File(dir, "data.binT003P001").toPath(), slice(0, 10));
        Files.write(new File(dir, "data.binT003P002").toPath(), slice(10, 20));
        Files.write(new File(dir, "data.binT003P003").toPath(), slice(20, 32));
        a = Robolectric.buildActivity(JoinerFileIOActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance; tearing it down after each test keeps its state
        // from carrying into the next Robolectric run.
        Glide.tearDown();
    }

    private ArrayList<ExtendedFile> parts(String... names) {
        ArrayList<ExtendedFile> list = new ArrayList<>();
        for (String n : names) list.add(new ExtendedFile(new File(dir, n).getAbsolutePath()));
        return list;
    }

    private ArrayList<ExtendedFile> allParts() {
        // The parts are listed out of order, so the tests show that the activity sorts them by
        // name before listing and joining.
        return parts("data.binT003P003", "data.binT003P001", "data.binT003P002");
    }

    private String output() {
        return a.outputText.getText().toString();
    }

    @Test
    public void selectButtonsOpenThePickers() {
        // 96857 is the permission request code the shared picker check expects, along with each
        // button's fragment tag and dialog class.
        checkPickers(a, R.id.btn_select_joiner, R.id.btn_select_dest_folder_joiner, 96857,
                "FileIOPickerDialog", MultiFilePickerDialog.class, "FileIOFolderPickerDialog", FilePickerDialog.class);
    }

    @Test
    public void selectingACompleteSetEnablesJoin() {
        a.onFilesSelected(allParts());
        assertEquals("data.binT003P001\ndata.binT003P002\ndata.binT003P003\n"
                + "\n --> Hit the Join button to start joining files\n\n", output());
        assertTrue(a.joinButton.isEnabled());
        // The progress maximum equals the part count, one step per part.
        assertEquals(3, a.progressBar.getMax());
        assertEquals(View.INVISIBLE, a.listBackgroundView.getVisibility());
    }

    @Test
    public void incompleteSetsAreRefused() throws Exception {
        // With only two of three parts the set is rejected and the selection is emptied, so Join
        // has nothing to process.
        a.onFilesSelected(parts("data.binT003P001", "data.binT003P003"));
        assertEquals("data.binT003P001\ndata.binT003P003\n\nNumber of selected files do not match number of "
                + "target parts\nAnd / Or file names have been altered\n\n\n", output());
        assertFalse(a.joinButton.isEnabled());
        assertEquals(Color.RED, a.joinButton.getCurrentTextColor());
        assertTrue(a.selectedFiles.isEmpty());

        a.onFilesSelected(parts("data.binT003P002"));
        // A lone part gets its own message.
        assertTrue(output().endsWith("\nYou selected only one file\n\n\n"));

        Files.write(new File(dir, "data.binT003P004").toPath(), new byte[1]);
        // Part numbers 4, 2 and 1 leave 3 as the only gap, which is reported as Missing: P003, and
        // Join stays off.
        a.onFilesSelected(parts("data.binT003P004", "data.binT003P002", "data.binT003P001"));
        assertTrue(output().endsWith("data.binT003P004\n\nMissing: P003\n\n\n"));
        assertFalse(a.joinButton.isEnabled());
    }

    @Test
    public void joinRebuildsTheOriginalBesideTheParts() throws Exception {
        a.onFilesSelected(allParts());
        a.findViewById(R.id.btn_joiner_join).performClick();
        waitFor(() -> !a.joining);
        // data.bin is already taken, so the rebuilt file is named 0_data.bin.
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "0_data.bin").toPath()));
        assertTrue(output().contains("data.binT003P003 Done processing part\n"));
        assertTrue(output().endsWith(" --> Job successfully done\n\n --> File can be found at: \n --> " + dir + "\n\n"));
        assertEquals("Join", a.joinButton.getText().toString());
        // A finished join clears both the selection and the chosen folder.
        assertTrue(a.selectedFiles.isEmpty());
        assertNull(a.destFolder);
    }

    @Test
    public void partsOfTwoSplitsAreCheckedAgainstTheHighestPartNumber() throws Exception {
        Files.write(new File(dir, "a.binT003P003").toPath(), new byte[1]);
        Files.write(new File(dir, "b.binT003P001").toPath(), new byte[1]);
        Files.write(new File(dir, "b.binT003P002").toPath(), new byte[1]);
        // Part numbers 1 to 3 are all present across the a and b names, so the set is accepted
        // even though the base names differ.
        a.onFilesSelected(parts("b.binT003P002", "a.binT003P003", "b.binT003P001"));
        assertTrue(output().endsWith("b.binT003P002\n\n --> Hit the Join button to start joining files\n\n"));
    }

    @Test
    public void aSecondTakenNamePrefixesTheOriginalName() throws Exception {
        Files.write(new File(dir, "0_data.bin").toPath(), new byte[1]);
        a.onFilesSelected(allParts());
        // Calling the click handler directly with a null view starts the join just as tapping Join
        // does.
        a.BtnJoiner_Join_Click(null);
        waitFor(() -> !a.joining);
        // With data.bin and 0_data.bin both taken, the counter moves on to 1_data.bin.
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "1_data.bin").toPath()));
    }

    @Test
    public void joinGoesToTheChosenFolder() throws Exception {
        File dst = tmp.newFolder("dst");
        a.onFilesSelected(allParts());
        a.onPathChosen(new ExtendedFile(dst.getAbsolutePath()), "dst");
        assertEquals("dst", a.destFolderText.getText().toString());
        a.BtnJoiner_Join_Click(null);
        waitFor(() -> !a.joining);
        // The chosen folder holds no data.bin, so the output keeps the original name and nothing
        // is written beside the parts.
        assertArrayEquals(DATA, Files.readAllBytes(new File(dst, "data.bin").toPath()));
        assertFalse(new File(dir, "0_data.bin").exists());
        // After the job the destination label returns to its prompt.
        assertEquals(a.getString(R.string.joiner_label_select_dest_folder), a.destFolderText.getText().toString());
    }

    @Test
    public void cancelSkipsTheRemainingParts() throws Exception {
        CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
        // gated swaps in a worker handler that counts down reached and then blocks until gate is
        // counted down. This holds the join at a known point.
        a.workerHandler = gated(reached, gate);
        a.onFilesSelected(allParts());
        a.BtnJoiner_Join_Click(null);
        // Back during a join opens the running-process dialog instead of leaving.
        a.onBackPressed();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_process_running_dialog);
        assertEquals("Joiner process is running!", title.getText().toString());
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_process_running_dialog_yes).performClick();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // Join stays disabled while the cancel is pending, so a second job cannot start.
        assertFalse(a.joinButton.isEnabled());
        gate.countDown();
        waitFor(() -> !a.joining && output().contains("Job was cancelled"));
        // File.length returns 0 for an empty file and also for a missing one, so this holds as
        // long as no part's bytes were written.
        assertEquals(0, new File(dir, "0_data.bin").length());
        a.onFilesSelected(allParts());
        assertTrue(a.joinButton.isEnabled());
        a.onBackPressed();
        // Once the activity is idle, Back leaves without a dialog.
        assertTrue(a.isFinishing());
    }

    @Test
    public void clearResetsTheScreen() {
        a.onFilesSelected(allParts());
        a.onPathChosen(new ExtendedFile(dir.getAbsolutePath()), "here");
        a.findViewById(R.id.btn_joiner_clear).performClick();
        assertEquals(a.getString(R.string.joiner_output), output());
        assertEquals(a.getString(R.string.joiner_label_select_dest_folder), a.destFolderText.getText().toString());
        assertNull(a.destFolder);
        assertTrue(a.selectedFiles.isEmpty());
        assertEquals(View.VISIBLE, a.listBackgroundView.getVisibility());
        a.BtnJoiner_Join_Click(null);
        assertFalse(a.joining);
        // After Clear, Join starts nothing: only data.bin and its three parts remain.
        assertEquals(4, dir.list().length);
    }
}
