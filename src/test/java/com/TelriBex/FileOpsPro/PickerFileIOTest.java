/*
 * Opens the java.io multi-file, folder and single-file pickers from CryptorFileIOActivity and
 * SplitterFileIOActivity and walks them as a user would: tap the storage row, open folders, tick
 * or tap rows, press OK, then check what the activity received. setUp builds one mounted root
 * through StorageRootShadows. It holds a Docs folder with an empty Sub and two small files, plus
 * three top-level files whose sizes give a different order by size than by name. The static
 * helpers idle the main looper after each action and force a layout pass before reading a row,
 * because fragment commits and list binding are queued. PickerSafTest imports the same helpers.
 */
package com.TelriBex.FileOpsPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fileio.file.ExtendedFile;
import app.filepicker.FilePickerDialog;
import app.filepicker.MultiFilePickerDialog;
import app.filepicker.SorterDialog;
import app.main.file.browser.picker.SingleFilePickerDialog;
import testsupport.StorageRootShadows;

/** The java.io pickers and their sorter, opened from the screens that use them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StorageRootShadows.Volumes.class, StorageRootShadows.DirDescriptors.class,
        StorageRootShadows.StatVfs.class})
public class PickerFileIOTest {

    // The mounted root named "0" that setUp creates; the pickers show it as their single storage
    // row.
    private File root;

    @Before
    public void setUp() throws IOException {
        // The name "0" later shows up as "/0" in the picker header and as the destination label
        // when the root itself is chosen.
        root = StorageRootShadows.addMountedRoot("0");
        File docs = new File(root, "Docs");
        new File(docs, "Sub").mkdirs();
        write(new File(docs, "d1.txt"), 3);
        write(new File(docs, "d2.txt"), 5);
        write(new File(root, "a.txt"), 40);
        write(new File(root, "b10.bin"), 10);
        write(new File(root, "b9.bin"), 900);
        // Show_File_Thumbnail is written before any activity is built, so every picker in these
        // tests starts with it off. The permissions are granted so the pickers list files instead
        // of asking.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("Show_File_Thumbnail", false).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // Writes exactly size zero bytes, so length alone sets each file's place in size order.
    private static void write(File f, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    // Runs every task queued on the main looper, which is where fragment commits, dialog
    // dismissals and list updates from the last action are waiting.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A committed fragment is only attached once the looper runs, so the looper is idled before
    // the lookup by tag. Null means no fragment holds that tag.
    static Fragment shown(FragmentActivity act, String tag) {
        idle();
        return act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The row view at a position, after a layout pass of the list. */
    static View row(RecyclerView rv, int position) {
        // The list is measured and laid out explicitly at 1080 by 6000 pixels, tall enough for
        // every row of these small folders to get a bound view holder. A position without one
        // would make findViewHolderForAdapterPosition return null and the itemView read throw.
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    // Clicks the whole row. The tests below show this opening storage rows and folders, and
    // toggling or moving the selection on files.
    static void tap(RecyclerView rv, int position) {
        row(rv, position).performClick();
        idle();
    }

    // Clicks only the row's check box, which is how a folder is selected rather than opened.
    static void tick(RecyclerView rv, int position) {
        ((CheckBox) row(rv, position).findViewById(R.id.item_check_box)).performClick();
        idle();
    }

    // Finds the first file with that name in the picker's current list, since row positions depend
    // on the sort. A missing name fails with the whole list in the message.
    static int at(List<? extends File> files, String name) {
        for (int i = 0; i < files.size(); i++)
            if (files.get(i).getName().equals(name)) return i;
        throw new AssertionError(name + " not listed in " + files);
    }

    // Maps the files to their names in list order, so order checks can compare plain string lists.
    static List<String> names(List<? extends File> files) {
        List<String> out = new ArrayList<>();
        for (File f : files) out.add(f.getName());
        return out;
    }

    // Finds the view inside the fragment's own view and clicks it, then idles so any dismissal or
    // new fragment it causes is visible to the next check.
    static void click(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void pickSeveralFilesAndAFolder() {
        CryptorFileIOActivity act = Robolectric.buildActivity(CryptorFileIOActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        MultiFilePickerDialog picker = (MultiFilePickerDialog) shown(act, "FileIOPickerDialog");
        // One storage row with a positive size is listed. Tapping it opens the root, whose path
        // the header then shows as "/0".
        assertEquals(1, picker.storageItems.size());
        assertTrue(picker.storageItems.get(0).size > 0);
        tap(picker.recyclerView, 0);
        assertEquals("/0", ((TextView) picker.getView().findViewById(R.id.txt_parent_path)).getText().toString());
        // A ticked folder box selects the folder; then every row tap toggles.
        tick(picker.recyclerView, at(picker.files, "Docs"));
        tap(picker.recyclerView, at(picker.files, "a.txt"));
        tap(picker.recyclerView, at(picker.files, "b9.bin"));
        // The counter reads 3 because the ticked Docs folder counts as one item, not as its two
        // files.
        assertEquals("3", ((TextView) picker.getView().findViewById(R.id.txt_picker_header_counter)).getText().toString());
        click(picker, R.id.btnOk);

        // OK expands Docs into d1.txt and d2.txt, and Sub contributes no entry. The names are
        // sorted because the order of selectedFiles is not part of the check.
        assertEquals(Arrays.asList("a.txt", "b9.bin", "d1.txt", "d2.txt"), sorted(names(act.selectedFiles)));
        assertNull(act.getSupportFragmentManager().findFragmentByTag("FileIOPickerDialog"));
    }

    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void pickADestinationFolder() {
        CryptorFileIOActivity act = Robolectric.buildActivity(CryptorFileIOActivity.class).setup().get();
        act.BtnSelectDestDir_Click(null);
        FilePickerDialog picker = (FilePickerDialog) shown(act, "FileIOFolderPickerDialog");
        // Tapping the storage row opens the root; this picker lists only folders.
        tap(picker.recyclerView, 0);
        // Only folders are listed ("Android" holds the app's own files folder).
        assertEquals(Arrays.asList("Android", "Docs"), names(picker.folderItems));
        // Position 1 is Docs, given the order Android, Docs just asserted.
        tap(picker.recyclerView, 1);
        assertEquals(Arrays.asList("Sub"), names(picker.folderItems));
        // Ticking Sub, at position 0 inside Docs, and pressing OK makes it the destination. The
        // activity keeps the File and shows its absolute path.
        tick(picker.recyclerView, 0);
        click(picker, R.id.btnOk);

        File sub = new File(root, "Docs/Sub");
        assertEquals(sub.getAbsolutePath(), act.destFolder.getAbsolutePath());
        assertEquals(sub.getAbsolutePath(), act.destFolderText.getText().toString());

        // Nothing ticked at the root opened from the storage list: the root itself, by its name.
        act.BtnSelectDestDir_Click(null);
        picker = (FilePickerDialog) shown(act, "FileIOFolderPickerDialog");
        tap(picker.recyclerView, 0);
        click(picker, R.id.btnOk);
        assertEquals(root.getAbsolutePath(), act.destFolder.getAbsolutePath());
        assertEquals("0", act.destFolderText.getText().toString());
    }

    @Test
    public void pickOneFile() {
        SplitterFileIOActivity act = Robolectric.buildActivity(SplitterFileIOActivity.class).setup().get();
        act.BtnSplitter_SelectFile_Click(null);
        SingleFilePickerDialog picker = (SingleFilePickerDialog) shown(act, "FileIOSingleFilePickerDialog");
        // The storage entry's fields are only compared with each other and with zero, as the
        // shadows fill them.
        assertTrue(picker.storages.get(0).size >= picker.storages.get(0).lastModified);
        assertTrue(picker.storages.get(0).lastModified > 0);
        tap(picker.recyclerView, 0);
        tap(picker.recyclerView, at(picker.files, "a.txt"));
        tap(picker.recyclerView, at(picker.files, "b9.bin"));
        // One box at a time: the second file replaced the first.
        assertTrue(((CheckBox) row(picker.recyclerView, at(picker.files, "b9.bin"))
                .findViewById(R.id.item_check_box)).isChecked());
        assertTrue(!((CheckBox) row(picker.recyclerView, at(picker.files, "a.txt"))
                .findViewById(R.id.item_check_box)).isChecked());
        // OK hands the checked file to the activity and closes the dialog.
        click(picker, R.id.btnOk);

        assertEquals(new File(root, "b9.bin").getAbsolutePath(), act.selectedFile.getAbsolutePath());
        assertNull(act.getSupportFragmentManager().findFragmentByTag("FileIOSingleFilePickerDialog"));

        // A folder row opens the folder; a file in it can be picked.
        act.BtnSplitter_SelectFile_Click(null);
        picker = (SingleFilePickerDialog) shown(act, "FileIOSingleFilePickerDialog");
        tap(picker.recyclerView, 0);
        tap(picker.recyclerView, at(picker.files, "Docs"));
        // Inside Docs the default order puts the Sub folder ahead of the two files.
        assertEquals(Arrays.asList("Sub", "d1.txt", "d2.txt"), names(picker.files));
        tap(picker.recyclerView, at(picker.files, "d2.txt"));
        click(picker, R.id.btnOk);
        assertEquals(new File(root, "Docs/d2.txt").getAbsolutePath(), act.selectedFile.getAbsolutePath());
    }

    @Test
    public void sortTheOpenFolder() {
        CryptorFileIOActivity act = Robolectric.buildActivity(CryptorFileIOActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        MultiFilePickerDialog picker = (MultiFilePickerDialog) shown(act, "FileIOPickerDialog");
        tap(picker.recyclerView, 0);
        // Default order: folders first, names compared with digit runs as numbers.
        assertEquals(Arrays.asList("Android", "Docs", "a.txt", "b9.bin", "b10.bin"), names(picker.files));

        // In the multi-file picker this button opens the sorter, whose label starts at the default
        // Name / Ascending.
        click(picker, R.id.img_btn_sorter_or_storage);
        SorterDialog sorter = (SorterDialog) shown(act, "FileIOSorterDialog");
        assertEquals("Current Option: Name / Ascending", ((TextView) sorter.getView()
                .findViewById(R.id.txt_dialog_sorter_current_option)).getText().toString());
        ((RadioButton) sorter.getView().findViewById(R.id.rb_size)).setChecked(true);
        // Choosing size and pressing descending reorders the open folder at once: files by size,
        // 900, 40 and 10 bytes, with both folders after the files.
        click(sorter, R.id.btn_dialog_sorter_descending);

        assertEquals(Arrays.asList("b9.bin", "a.txt", "b10.bin"), names(picker.files).subList(0, 3));
        assertTrue(picker.files.get(3).isDirectory() && picker.files.get(4).isDirectory());
        // The choice is stored under Sort_By_Order and File_Folder_Order, and the sorter closes
        // itself.
        assertEquals("Size_Descending", act.getSharedPreferences("sharedPrefs", 0).getString("Sort_By_Order", ""));
        assertEquals("Descending", act.getSharedPreferences("sharedPrefs", 0).getString("File_Folder_Order", ""));
        assertNull(act.getSupportFragmentManager().findFragmentByTag("FileIOSorterDialog"));
        // The next folder opened uses the saved order.
        tap(picker.recyclerView, at(picker.files, "Docs"));
        assertEquals(Arrays.asList("d2.txt", "d1.txt", "Sub"), names(picker.files));
    }

    @Test
    public void okWithoutAChoiceOnlyWarns() {
        CryptorFileIOActivity act = Robolectric.buildActivity(CryptorFileIOActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        MultiFilePickerDialog files = (MultiFilePickerDialog) shown(act, "FileIOPickerDialog");
        tap(files.recyclerView, 0);
        // OK with nothing ticked shows a toast and leaves selectedFiles empty, yet the multi
        // picker still dismisses.
        click(files, R.id.btnOk);
        assertEquals("No file(s) selected.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.selectedFiles.isEmpty());
        assertNull(act.getSupportFragmentManager().findFragmentByTag("FileIOPickerDialog"));

        act.BtnSelectDestDir_Click(null);
        FilePickerDialog folder = (FilePickerDialog) shown(act, "FileIOFolderPickerDialog");
        // OK on the folder picker's storage list, before any root is opened, shows a toast.
        // destFolder stays null and, unlike the file picker, the dialog stays open.
        click(folder, R.id.btnOk);
        assertEquals("Can't select folder at this location.", ShadowToast.getTextOfLatestToast());
        assertNull(act.destFolder);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("FileIOFolderPickerDialog"));

        SplitterFileIOActivity split = Robolectric.buildActivity(SplitterFileIOActivity.class).setup().get();
        split.BtnSplitter_SelectFile_Click(null);
        SingleFilePickerDialog single = (SingleFilePickerDialog) shown(split, "FileIOSingleFilePickerDialog");
        tap(single.recyclerView, 0);
        // Tapping Docs in the single picker opens it but selects nothing, so OK finds no checked
        // file, shows a toast and leaves selectedFile null.
        tap(single.recyclerView, at(single.files, "Docs"));
        click(single, R.id.btnOk);
        assertEquals("No file was selected", ShadowToast.getTextOfLatestToast());
        assertNull(split.selectedFile);
    }
}
