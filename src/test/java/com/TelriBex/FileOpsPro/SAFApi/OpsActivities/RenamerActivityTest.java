/*
 * Robolectric tests that drive RenamerActivity through its buttons and dialogs against real files
 * in a temporary folder, which is served as a document tree. setUp grants storage permissions,
 * serves the temp root, builds the activity and creates the working folder. The helpers build
 * FileItem selections that point into that tree, tick a rule in the rules dialog, confirm the job
 * and wait on the activity's running flag. Renaming runs off the main thread, so GatedList can
 * pause the worker between files and let a test cancel or navigate mid-job. Results are read from
 * the folder on disk, the preview adapter's newNames and the activity's logList.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.waitWhile;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.DocumentsContract;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.filemanager.adapter.RenamerAdapter;
import app.model.FileItem;

import com.android.externalstorage.FileTreeProvider;
import testsupport.DocumentTrees;

@RunWith(RobolectricTestRunner.class)
public class RenamerActivityTest {
    /**
     * Granted in setUp and expected, in this order, as the permissions the select button requests.
     */
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Maps rule numbers 1 to 9 onto the dialog's checkboxes; rules(rule) indexes with rule - 1, so
     * rule 9 clicks RULES[8].
     */
    private static final int[] RULES = {R.id.cb_rule_1, R.id.cb_rule_2, R.id.cb_rule_3, R.id.cb_rule_4,
            R.id.cb_rule_5, R.id.cb_rule_6, R.id.cb_rule_7, R.id.cb_rule_8, R.id.cb_rule_9};

    /**
     * Gives every test a fresh root, so files and folder names from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RenamerActivity act;
    /**
     * Folder that select() writes into; check() and statuses() swap in a new folder per call, and
     * later helpers use whichever is current.
     */
    private File dir;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The theme preference is written before the activity is built, so it is already stored
        // when the activity starts.
        app.getSharedPreferences("sharedPrefs", 0).edit().putInt("Theme_Num", 0).apply();
        shadowOf(app).grantPermissions(READ, WRITE);
        // Must run before any tree URI is built in folder(), since those URIs resolve against the
        // served root.
        DocumentTrees.serve(tmp.getRoot());
        act = Robolectric.buildActivity(RenamerActivity.class).setup().get();
        dir = tmp.newFolder("src");
    }

    /** The worker's walk through this selection waits before its second file until release is counted down. */
    static class GatedList extends ArrayList<FileItem> {
        /**
         * Counted down by the worker once it has asked for the second file, so the test knows the
         * first file is finished.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Held by the test; the worker blocks on it for up to 10 seconds and then goes on, even
         * without a release.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Iterator<FileItem> iterator() {
            final Iterator<FileItem> it = super.iterator();
            // Iteration on the main looper, such as listing or sorting the selection, gets the
            // plain iterator, so only a background worker is gated.
            if (Looper.myLooper() == Looper.getMainLooper()) return it;
            return new Iterator<FileItem>() {
                int n;

                public boolean hasNext() {
                    return it.hasNext();
                }

                public FileItem next() {
                    // n++ == 1 is true on the second call only: the first file passes straight
                    // through, and the second waits after signalling reached.
                    if (n++ == 1) {
                        reached.countDown();
                        try {
                            release.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    return it.next();
                }
            };
        }
    }

    /** A folder under the served root, as the folder picker hands it on. */
    private FileItem folder(File f) {
        FileItem item = new FileItem();
        item.name = f.getName();
        // The tree URI is built from the provider's authority and the document id for f, the same
        // form a folder picker would return.
        item.documentFile = DocumentFile.fromTreeUri(act, DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, FileTreeProvider.idFor(f)));
        return item;
    }

    /**
     * Each file's content is its own name, so after renaming the test can tell which original
     * ended up under which name. The file is written before findFile looks it up. The generic list
     * type lets a GatedList pass through unchanged.
     */
    private <T extends List<FileItem>> T files(File dir, T list, String... names) throws IOException {
        FileItem parent = folder(dir);
        for (String n : names) {
            Files.write(new File(dir, n).toPath(), n.getBytes());
            FileItem item = new FileItem();
            item.name = n;
            item.parent = parent;
            item.documentFile = parent.documentFile.findFile(n);
            list.add(item);
        }
        return list;
    }

    private void select(String... names) throws IOException {
        // Each call hands the activity a new selection, which replaces the previous one.
        act.onFilesSelected(files(dir, new ArrayList<>(), names));
    }

    private Dialog rules(int rule) {
        // Opens the rules dialog and ticks rule number rule; the dialog is returned still open so
        // the caller can fill in its fields before ok().
        act.findViewById(R.id.btn_rules).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(RULES[rule - 1]).performClick();
        return d;
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void ok(Dialog d) {
        d.findViewById(R.id.btn_rule_dialog_ok).performClick();
    }

    /**
     * Confirms the job but does not wait, so gated tests can act while the worker runs.
     */
    private void startJob() {
        act.findViewById(R.id.btn_rename_renamer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_task_confirmation_dialog_yes).performClick();
    }

    private void rename() throws InterruptedException {
        startJob();
        // rename() returns only once the activity reports the job has ended, so the assertions
        // that follow see the final disk state.
        waitWhile(() -> act.running);
    }

    private static TreeSet<String> names(File folder) {
        return new TreeSet<>(Arrays.asList(folder.list()));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private List<String> preview() {
        // newNames is the list of names the chosen rule would give, as shown before any file is
        // touched.
        return ((RenamerAdapter) ((RecyclerView) act.findViewById(R.id.rv_list_renamer)).getAdapter()).newNames;
    }

    private String row(int i, int id) {
        RecyclerView rv = act.findViewById(R.id.rv_list_renamer);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt
        // would find nothing.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 1000, 1000);
        return ((TextView) rv.getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth-first for a TextView with exactly this text; the tests use it
     * to find snackbar messages in the decor view.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Each spec is "old>new": the file old is selected, and after the job new holds old's bytes. */
    private void check(int rule, Consumer<Dialog> fill, String... specs) throws Exception {
        // Each rule gets its own folder, since TemporaryFolder will not create a folder name twice
        // and earlier results must not collide with the new files.
        dir = tmp.newFolder("rule" + rule);
        TreeSet<String> expected = new TreeSet<>();
        String[] olds = new String[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // For "a.jpg>new_a0.jpg", the part before > is selected and the part after is expected
            // on disk.
            olds[i] = specs[i].split(">")[0];
            expected.add(specs[i].split(">")[1]);
        }
        select(olds);
        Dialog d = rules(rule);
        fill.accept(d);
        ok(d);
        rename();
        assertEquals("rule " + rule, expected, names(dir));
        // Because files() wrote each name as content, new_a0.jpg must read "a.jpg", which proves
        // the right file took that name.
        for (String s : specs) assertEquals(s, s.split(">")[0], read(new File(dir, s.split(">")[1])));
        // After a job the chosen rule is reset to none.
        assertEquals(0, act.ruleIndex);
    }

    @Test
    public void selectFilesAsksPermissionOpensPickerAndListsSortedSelection() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ, WRITE);
        act.findViewById(R.id.btn_select_renamer).performClick();
        assertEquals(78231, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(READ, WRITE), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        // A denial gives a toast and opens no picker; only the later grant, once the main looper
        // runs, adds the picker fragment.
        act.onRequestPermissionsResult(78231, new String[]{READ, WRITE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());
        act.onRequestPermissionsResult(78231, new String[]{READ, WRITE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("DocFilePickerDialog"));

        select("file10.txt", "File2.txt", "a.jpg");
        // The order ignores case and compares digit runs by value: a.jpg, then File2 before file10
        // (2 < 10), although plain text order would put file10 first.
        assertEquals(Arrays.asList("a.jpg", "File2.txt", "file10.txt"), Arrays.asList(act.selectedFiles.get(0).name,
                act.selectedFiles.get(1).name, act.selectedFiles.get(2).name));
        assertEquals("3", text(R.id.txt_file_count_renamer));
        assertEquals(View.VISIBLE, act.findViewById(R.id.header_new_name).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.list_bg_renamer).getVisibility());
        assertEquals("a.jpg", row(0, R.id.item_current_name));
        assertEquals("Select a rule to rename", row(0, R.id.item_new_name));

        // An empty selection is refused with a toast, and the three files chosen earlier stay
        // selected.
        act.onFilesSelected(new ArrayList<>());
        assertEquals("Folder has no individual files", ShadowToast.getTextOfLatestToast());
        assertEquals(3, act.selectedFiles.size());
    }

    @Test
    public void destinationFolderReceivesRenamedCopiesAndSourcesStay() throws Exception {
        File dest = tmp.newFolder("dest");
        // A file already in dest named a.txt.bak forces a clash. Its content "old" must survive,
        // and the copy of a.txt goes to a.txt0.bak, with the counter placed before the added
        // extension.
        Files.write(new File(dest, "a.txt.bak").toPath(), "old".getBytes());
        select("a.txt", "b.txt");
        act.findViewById(R.id.btn_select_dest_folder_renamer).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("DocFolderPickerDialog"));
        act.onFolderSelected(folder(dest), "Dest folder");
        assertEquals("Dest folder", text(R.id.txt_select_dest_folder_renamer));

        Dialog d = rules(8);
        type(d, R.id.edit_text_add_extension_rule, "bak");
        ok(d);
        rename();
        // With a destination folder the job writes renamed copies there, and the originals remain
        // in the source folder.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt")), names(dir));
        assertEquals(new TreeSet<>(Arrays.asList("a.txt.bak", "a.txt0.bak", "b.txt.bak")), names(dest));
        assertEquals("old", read(new File(dest, "a.txt.bak")));
        assertEquals("a.txt", read(new File(dest, "a.txt0.bak")));
        // After the job the destination is cleared and its label goes back to the prompt text.
        assertNull(act.selectedFile);
        assertEquals("Select destination folder", text(R.id.txt_select_dest_folder_renamer));
    }

    @Test
    public void rulesDialogIsSingleChoiceAndOkShowsPreviewOnly() throws IOException {
        act.findViewById(R.id.btn_rules).performClick();
        // With nothing selected, the rules button shows a snackbar instead of the dialog; idling
        // the looper lets it appear.
        shadowOf(getMainLooper()).idle();
        assertTrue(shows(act.getWindow().getDecorView(), "Please select file(s) first."));

        select("ab.txt", "b.txt");
        Dialog d = rules(8);
        // Rule 8 with no extension typed is refused with a toast, yet the dialog still closes and
        // no rule is kept.
        ok(d);
        assertEquals("No new extension entered!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, act.ruleIndex);
        assertFalse(d.isShowing());

        d = rules(2);
        // Ticking rule 5 unticks rule 2, and ticking rule 5 again leaves it ticked, so one rule is
        // always chosen and cannot be toggled off.
        d.findViewById(R.id.cb_rule_5).performClick();
        assertFalse(((CheckBox) d.findViewById(R.id.cb_rule_2)).isChecked());
        d.findViewById(R.id.cb_rule_5).performClick();
        assertTrue(((CheckBox) d.findViewById(R.id.cb_rule_5)).isChecked());
        type(d, R.id.edit_text_find_remove_rule, "a");
        ok(d);
        assertEquals(5, act.ruleIndex);
        // Removing "a" turns ab.txt into b.txt, which clashes with the selected b.txt, so the
        // preview gives b0.txt. OK only previews, and both files keep their names on disk.
        assertEquals(Arrays.asList("b0.txt", "b.txt"), preview());
        assertEquals("b0.txt", row(0, R.id.item_new_name));
        assertEquals(new TreeSet<>(Arrays.asList("ab.txt", "b.txt")), names(dir));
    }

    @Test
    public void pickedDateGoesIntoPreviewAndNames() throws Exception {
        select("a.jpg", "b.jpg");
        Dialog d = rules(3);
        d.findViewById(R.id.btn_add_date_rule).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The picked date is written on the button in month-day-year form: March 7 2024 becomes
        // 03-07-2024. By default it is added before the name with an underscore.
        assertEquals("03-07-2024", ((TextView) d.findViewById(R.id.btn_add_date_rule)).getText().toString());
        ok(d);
        assertEquals(Arrays.asList("03-07-2024_a.jpg", "03-07-2024_b.jpg"), preview());
        rename();
        assertEquals(new TreeSet<>(Arrays.asList("03-07-2024_a.jpg", "03-07-2024_b.jpg")), names(dir));
    }

    @Test
    public void pickedTimeGoesIntoNamesWithClashCounterBeforeTheTime() throws Exception {
        // A file already named like a's result makes the job pick another name, although the
        // preview does not show this clash.
        Files.write(new File(dir, "a_H9-M5.jpg").toPath(), "x".getBytes());
        select("a.jpg", "b.jpg");
        Dialog d = rules(4);
        d.findViewById(R.id.btn_add_time_rule).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Hours and minutes are shown without zero padding: 9:05 becomes H9-M5.
        assertEquals("H9-M5", ((TextView) d.findViewById(R.id.btn_add_time_rule)).getText().toString());
        ((RadioGroup) d.findViewById(R.id.time_radio_group_renamer_frag)).check(R.id.time_radio_button_suffix);
        ok(d);
        assertEquals(Arrays.asList("a_H9-M5.jpg", "b_H9-M5.jpg"), preview());
        rename();
        // On the clash the counter goes after the base name and before the time suffix, so a.jpg
        // becomes a0_H9-M5.jpg, and its content proves it came from a.jpg.
        assertEquals(new TreeSet<>(Arrays.asList("a_H9-M5.jpg", "a0_H9-M5.jpg", "b_H9-M5.jpg")), names(dir));
        assertEquals("a.jpg", read(new File(dir, "a0_H9-M5.jpg")));
    }

    // Starts with the harmless mistake of renaming before a rule is chosen.
    @Test
    public void renameRunsTheRuleAndListsResults() throws Exception {
        select("a.txt", "b.txt", "c.txt");
        act.findViewById(R.id.btn_rename_renamer).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shows(act.getWindow().getDecorView(), "Please select a rule first."));
        // With no rule chosen, only a snackbar appears and no confirmation dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        ok(rules(9));
        act.findViewById(R.id.btn_rename_renamer).performClick();
        // Answering No in the confirmation starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_task_confirmation_dialog_no).performClick();
        assertFalse(act.running);
        // c.txt is deleted after selection, so the job meets a missing file and logs an error for
        // it while still renaming the others.
        assertTrue(new File(dir, "c.txt").delete());
        rename();
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), names(dir));
        // Rule 9 drops the extension. There is one log line per file, in selection order, with the
        // file name and its outcome on separate lines.
        assertEquals(Arrays.asList("a.txt\nRenamed successfully", "b.txt\nRenamed successfully",
                "c.txt\nError: File might not exist"), act.logList);
        RecyclerView rv = act.findViewById(R.id.rv_list_renamer);
        assertEquals(act.logAdapter, rv.getAdapter());
        // When the job ends the list shows the log, the selection is emptied, and the buttons
        // return to their idle state.
        assertTrue(act.selectedFiles.isEmpty());
        assertEquals("Rename", text(R.id.btn_rename_renamer));
        assertTrue(act.findViewById(R.id.btn_rules).isEnabled());
        // Progress counts every file handled, including the one that failed, so it reaches 3.
        assertEquals(3, ((android.widget.ProgressBar) act.findViewById(R.id.progress_bar_renamer)).getProgress());
    }

    @Test
    public void cancelStopsBeforeTheNextFile() throws Exception {
        GatedList list = files(dir, new GatedList(), "a.txt", "b.txt");
        act.onFilesSelected(list);
        ok(rules(9));
        startJob();
        // Waits until the worker has renamed a.txt and is blocked before b.txt.
        assertTrue(list.reached.await(10, TimeUnit.SECONDS));
        // Lets the worker's UI posts run so the button shows Cancel and selection is locked.
        shadowOf(getMainLooper()).idle();
        assertEquals("Cancel", text(R.id.btn_rename_renamer));
        assertFalse(act.findViewById(R.id.btn_select_renamer).isEnabled());
        act.findViewById(R.id.btn_rename_renamer).performClick();
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("Renamer process is running!", ((TextView) c.findViewById(R.id.title_process_running_dialog)).getText().toString());
        c.findViewById(R.id.btn_process_running_dialog_yes).performClick();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // Once the cancel is confirmed the button is disabled, so a second cancel cannot be
        // requested.
        assertFalse(act.findViewById(R.id.btn_rename_renamer).isEnabled());
        ShadowToast.reset();
        // Back during cancelling only repeats the toast and does not close the activity.
        act.onBackPressed();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        // Releasing the worker lets it see the cancel before b.txt, so b.txt keeps its name and
        // the log holds only a.txt's line.
        list.release.countDown();
        waitWhile(() -> act.cancelling);
        assertEquals("Job was cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(new TreeSet<>(Arrays.asList("a", "b.txt")), names(dir));
        assertEquals(Arrays.asList("a.txt\nRenamed successfully"), act.logList);
    }

    @Test
    public void clearDropsSelectionFolderAndRule() throws Exception {
        select("a.txt", "b.txt");
        act.onFolderSelected(folder(tmp.newFolder("dest")), "Dest");
        ok(rules(9));
        // Clear resets selection, destination and rule together, and restores the empty-list look.
        act.findViewById(R.id.btn_clear_renamer).performClick();
        assertTrue(act.selectedFiles.isEmpty());
        assertNull(act.selectedFile);
        assertEquals(0, act.ruleIndex);
        assertEquals("", text(R.id.txt_file_count_renamer));
        assertEquals("Select destination folder", text(R.id.txt_select_dest_folder_renamer));
        assertEquals(View.VISIBLE, act.findViewById(R.id.list_bg_renamer).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.header_name).getVisibility());
        // After a clear, rename finds no files, shows the snackbar and leaves the files on disk as
        // they were.
        act.findViewById(R.id.btn_rename_renamer).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shows(act.getWindow().getDecorView(), "Please select file(s) first."));
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt")), names(dir));
    }

    @Test
    public void upWhileRunningAsksToCancelAndBackLeavesWhenIdle() throws Exception {
        GatedList list = files(dir, new GatedList(), "a.txt", "b.txt");
        act.onFilesSelected(list);
        ok(rules(9));
        startJob();
        assertTrue(list.reached.await(10, TimeUnit.SECONDS));
        // Up while a job runs is consumed and asks for confirmation instead of leaving.
        assertTrue(act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("Renamer process is running!", ((TextView) c.findViewById(R.id.title_process_running_dialog)).getText().toString());
        // Answering No closes the dialog and lets the job run to the end, renaming both files.
        c.findViewById(R.id.btn_process_running_dialog_no).performClick();
        assertFalse(c.isShowing());
        assertFalse(act.isFinishing());
        list.release.countDown();
        waitWhile(() -> act.running);
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), names(dir));
        // With no job running, back finishes the activity straight away.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void everyRuleRenamesRealFiles() throws Exception {
        // The activity's calendar is fixed so the date and time rules give known text: 21:05
        // becomes H21-M5.
        act.calendar.set(2024, Calendar.MARCH, 7, 21, 5);
        check(1, d -> {
            type(d, R.id.edit_text_rename_only_rule, "img_");
            type(d, R.id.edit_text_counter_start, "9");
            type(d, R.id.edit_text_counter_digits, "2");
            ((CheckBox) d.findViewById(R.id.cb_include_extension)).setChecked(true);
        }, "b.jpg>img_10.jpg", "a.jpg>img_09.jpg");
        // Prefixing a.jpg gives new_a.jpg, which is another selected file's name, so the counter
        // makes it new_a0.jpg.
        check(2, d -> type(d, R.id.edit_text_add_text_rule, "new_"), "a.jpg>new_a0.jpg", "new_a.jpg>new_new_a.jpg");
        check(3, d -> ((RadioGroup) d.findViewById(R.id.date_radio_group_renamer_frag)).check(R.id.date_radio_button_suffix),
                "a.jpg>a_03-07-2024.jpg", "b.txt>b_03-07-2024.txt");
        check(4, d -> { }, "a.jpg>H21-M5_a.jpg", "b.txt>H21-M5_b.txt");
        // Every occurrence is removed, so x_copy_copy becomes x; a name without the text keeps its
        // name.
        check(5, d -> type(d, R.id.edit_text_find_remove_rule, "_copy"),
                "IMG_copy.jpg>IMG.jpg", "x_copy_copy.txt>x.txt", "keep.txt>keep.txt");
        check(6, d -> {
            type(d, R.id.edit_text_find_rule, "-");
            type(d, R.id.edit_text_replace_rule, "_");
        }, "a-b-c.txt>a_b_c.txt", "d-e.txt>d_e.txt");
        check(7, d -> ((CheckBox) d.findViewById(R.id.cb_update_extension)).setChecked(true),
                "Photo.Jpg>PHOTO.JPG", "b.txt>B.TXT");
        check(8, d -> type(d, R.id.edit_text_add_extension_rule, "bak"), "notes.txt>notes.txt.bak", "b>b.bak");
        // Makefile has no extension to drop, so its new name would equal its current one, and it
        // ends up as 0 Makefile.
        check(9, d -> { }, "notes.txt>notes", "Makefile>0 Makefile");
    }

    /** The texts the status line shows, one per status post, while the rule renames a.txt and b.txt into the given names. */
    private List<String> statuses(int rule, Consumer<Dialog> fill, String... renamed) throws Exception {
        dir = tmp.newFolder("status" + rule);
        List<String> shown = new ArrayList<>();
        // Records the status text after each message is handled, one entry per status post.
        act.statusHandler = new Handler(getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                shown.add(text(R.id.txt_file_being_renamed));
            }
        };
        select("a.txt", "b.txt");
        Dialog d = rules(rule);
        fill.accept(d);
        ok(d);
        startJob();
        // The main looper stays still until both files are done, as when the worker outpaces it.
        for (long end = System.currentTimeMillis() + 10000; !names(dir).equals(new TreeSet<>(Arrays.asList(renamed))); Thread.sleep(10))
            assertTrue("not renamed", System.currentTimeMillis() < end);
        waitWhile(() -> act.running);
        return shown;
    }

    @Test
    public void statusNamesEachFileAndAnEmptyCounterStartsNoJob() throws Exception {
        assertEquals(Arrays.asList("a.txt is being renamed", "b.txt is being renamed"), statuses(2, d -> type(d, R.id.edit_text_add_text_rule, "new_"), "new_a.txt", "new_b.txt"));
        dir = tmp.newFolder("counter");
        select("a.txt", "b.txt");
        Dialog d = rules(1);
        type(d, R.id.edit_text_counter_start, "1");
        type(d, R.id.edit_text_counter_digits, "2");
        ok(d);
        act.findViewById(R.id.btn_rules).performClick();
        // Reopening the rules dialog and cancelling leaves the counter the job parses empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rule_dialog_cancel).performClick();
        startJob();
        assertFalse(act.running);
        // Parsing the empty counter fails with the standard number-format message, which is shown
        // as a toast. No job starts and no file changes.
        assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt")), names(dir));
    }
}
