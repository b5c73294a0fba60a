/*
 * Repeats the picker walks of PickerFileIOTest against the document pickers of CryptorActivity and
 * SplitterActivity. setUp hands a temporary folder to DocumentTrees.serve, and the pickers then
 * read it as documents under FileTreeProvider's "primary:" tree. The document pickers list only
 * the tree roots saved under Storage_Devices, so tests that need a root call saveRoot first; the
 * others drive the tutorial and ACTION_OPEN_DOCUMENT_TREE flow that adds one. Rows are FileItem
 * values, so local at and names helpers stand in for the java.io ones. Idling, layout, tapping and
 * clicking come from PickerFileIOTest.
 */
package com.TelriBex.FileOpsPro;

import static com.TelriBex.FileOpsPro.PickerFileIOTest.click;
import static com.TelriBex.FileOpsPro.PickerFileIOTest.idle;
import static com.TelriBex.FileOpsPro.PickerFileIOTest.row;
import static com.TelriBex.FileOpsPro.PickerFileIOTest.shown;
import static com.TelriBex.FileOpsPro.PickerFileIOTest.tap;
import static com.TelriBex.FileOpsPro.PickerFileIOTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.RadioButton;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.model.FileItem;
import app.solraren.DocFilePickerDialog;
import app.solraren.FolderPickerDialog;
import app.solraren.SafFilePickerDialog;
import app.solraren.SorterDialog;
import testsupport.DocumentTrees;
import testsupport.StorageRootShadows;

/** The document pickers, their storage roots and sorter, over the documents-provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StorageRootShadows.DirDescriptors.class, StorageRootShadows.StatVfs.class})
public class PickerSafTest {

    // Gives each test a fresh folder that the rule removes afterwards, so files written in setUp
    // never carry over.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Tree URI of FileTreeProvider's "primary:" document root. The saved root, the tree-picker
    // answer and the expected destination uri all use it.
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:");
    // The sharedPrefs file the activities read. It is used to seed the thumbnail and tutorial
    // flags and to read back what the pickers save.
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        File root = tmp.getRoot();
        new File(root, "Docs/Sub").mkdirs();
        write(new File(root, "Docs/d1.txt"), 3);
        write(new File(root, "Docs/d2.txt"), 5);
        write(new File(root, "a.txt"), 40);
        write(new File(root, "b10.bin"), 10);
        write(new File(root, "b9.bin"), 900);
        DocumentTrees.serve(root);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("Show_File_Thumbnail", false).apply();
    }

    // Saves the tree URI as the only storage root, which the document pickers list as their single
    // root row. The tests call it before opening a picker.
    private void saveRoot() {
        prefs.edit().putStringSet("Storage_Devices", new HashSet<>(Collections.singleton(tree.toString()))).apply();
    }

    // Writes zero-filled files. Sizes of 3, 5, 40, 10 and 900 bytes give a size order that differs
    // from the name order.
    private static void write(File f, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    // Compares with name.equals, so an item with a null name simply does not match.
    private static int at(List<FileItem> items, String name) {
        for (int i = 0; i < items.size(); i++)
            if (name.equals(items.get(i).name)) return i;
        throw new AssertionError(name + " not listed");
    }

    private static List<String> names(List<FileItem> items) {
        List<String> out = new ArrayList<>();
        for (FileItem f : items) out.add(f.name);
        return out;
    }

    // Reads the text of the TextView with that id under the given view as a String.
    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void pickSeveralDocumentsAndAFolder() {
        saveRoot();
        CryptorActivity act = Robolectric.buildActivity(CryptorActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        DocFilePickerDialog picker = (DocFilePickerDialog) shown(act, "DocFilePickerDialog");
        assertEquals(1, picker.items.size());
        assertTrue(picker.items.get(0).lastModified >= picker.items.get(0).size);
        assertTrue(picker.items.get(0).size > 0);
        // Tapping the root row opens the tree, and tapping Docs opens that folder. The header
        // shows a path built from the document id, "primary:Docs" becoming "/primary/Docs".
        tap(picker.recyclerView, 0);
        tap(picker.recyclerView, at(picker.items, "Docs"));
        assertEquals("/primary/Docs", text(picker.getView(), R.id.txt_parent_path));
        click(picker, R.id.img_btn_parent_folder);
        // The parent button goes back to the tree root, where the header shows the temporary
        // folder's own name instead of "primary".
        assertEquals("/" + tmp.getRoot().getName(), text(picker.getView(), R.id.txt_parent_path));

        // A ticked folder box selects the folder; then every row tap toggles.
        tick(picker.recyclerView, at(picker.items, "Docs"));
        tap(picker.recyclerView, at(picker.items, "a.txt"));
        tap(picker.recyclerView, at(picker.items, "b9.bin"));
        // The counter is 3: the ticked Docs counts as one selection beside a.txt and b9.bin.
        assertEquals("3", text(picker.getView(), R.id.txt_picker_header_counter));
        click(picker, R.id.btnOk);

        List<String> got = names(act.selectedFiles);
        Collections.sort(got);
        // OK expands Docs into d1.txt and d2.txt. The names are sorted because only the set is
        // checked.
        assertEquals(Arrays.asList("a.txt", "b9.bin", "d1.txt", "d2.txt"), got);
        assertNull(act.getSupportFragmentManager().findFragmentByTag("DocFilePickerDialog"));
    }

    @Test
    public void pickADestinationFolder() {
        saveRoot();
        CryptorActivity act = Robolectric.buildActivity(CryptorActivity.class).setup().get();
        act.BtnSelectDestDir_Click(null);
        FolderPickerDialog picker = (FolderPickerDialog) shown(act, "DocFolderPickerDialog");
        tap(picker.recyclerView, 0);
        // The folder picker lists only folders, so the root shows just Docs, and tapping it lists
        // Sub.
        assertEquals(Arrays.asList("Docs"), names(picker.allFileInfo));
        tap(picker.recyclerView, 0);
        assertEquals(Arrays.asList("Sub"), names(picker.allFileInfo));
        tick(picker.recyclerView, 0);
        click(picker, R.id.btnOk);
        // The chosen folder is kept as a FileItem with its document id. The label shows the
        // header-style path derived from that id.
        assertEquals("primary:Docs/Sub", act.myDestinationFolder.documentId);
        assertEquals("/primary/Docs/Sub", act.txtCryptorDestinationFolder.getText().toString());

        // Nothing ticked at a picked root: the root itself, by its name.
        act.BtnSelectDestDir_Click(null);
        picker = (FolderPickerDialog) shown(act, "DocFolderPickerDialog");
        tap(picker.recyclerView, 0);
        click(picker, R.id.btnOk);
        assertEquals(tree, act.myDestinationFolder.uri);
        assertEquals(tmp.getRoot().getName(), act.txtCryptorDestinationFolder.getText().toString());
    }

    @Test
    public void pickOneDocument() {
        saveRoot();
        SplitterActivity act = Robolectric.buildActivity(SplitterActivity.class).setup().get();
        act.BtnSplitter_SelectFile_Click(null);
        SafFilePickerDialog picker = (SafFilePickerDialog) shown(act, "DocSingleFilePickerDialog");
        assertTrue(picker.entries.get(0).size > 0);
        tap(picker.recyclerView, 0);
        tap(picker.recyclerView, at(picker.entries, "a.txt"));
        // The second tap moves the single selection to b9.bin and unchecks a.txt. OK then hands
        // that FileItem to the activity.
        tap(picker.recyclerView, at(picker.entries, "b9.bin"));
        assertFalse(((android.widget.CheckBox) row(picker.recyclerView, at(picker.entries, "a.txt"))
                .findViewById(R.id.item_check_box)).isChecked());
        click(picker, R.id.btnOk);
        assertEquals("b9.bin", act.selectedFile.name);
        assertNull(act.getSupportFragmentManager().findFragmentByTag("DocSingleFilePickerDialog"));

        // A folder row opens the folder; a file in it can be picked.
        act.BtnSplitter_SelectFile_Click(null);
        picker = (SafFilePickerDialog) shown(act, "DocSingleFilePickerDialog");
        tap(picker.recyclerView, 0);
        tap(picker.recyclerView, at(picker.entries, "Docs"));
        // Inside Docs the Sub folder again comes ahead of the files.
        assertEquals(Arrays.asList("Sub", "d1.txt", "d2.txt"), names(picker.entries));
        tap(picker.recyclerView, at(picker.entries, "d2.txt"));
        click(picker, R.id.btnOk);
        // The picked document is identified by its id under the tree, "primary:Docs/d2.txt".
        assertEquals("primary:Docs/d2.txt", act.selectedFile.documentId);
    }

    @Test
    public void addStorageRootsThroughTutorialAndTreePicker() {
        // No saveRoot here, so the folder picker has no roots and the SAF tutorial dialog appears
        // over it.
        CryptorActivity act = Robolectric.buildActivity(CryptorActivity.class).setup().get();
        act.BtnSelectDestDir_Click(null);
        FolderPickerDialog picker = (FolderPickerDialog) shown(act, "DocFolderPickerDialog");
        Dialog tutorial = ShadowDialog.getLatestDialog();
        // Ticking the tutorial's box writes SAF_Tutorial_Dialog as false at once, before OK. The
        // read's default of true makes a missing key fail.
        tutorial.findViewById(R.id.cb_file_manager_saf_tut).performClick();
        assertFalse(prefs.getBoolean("SAF_Tutorial_Dialog", true));
        // OK closes the tutorial and starts the system tree picker for a result.
        tutorial.findViewById(R.id.btn_file_manager_saf_tut_ok).performClick();
        idle();
        assertFalse(tutorial.isShowing());

        ShadowActivity shadow = shadowOf(act);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Answering with the tree URI and RESULT_OK makes the picker save it under
        // Storage_Devices, take a persisted URI permission for it and list it as its one root.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals(Collections.singleton(tree.toString()), prefs.getStringSet("Storage_Devices", null));
        assertEquals(tree, act.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(1, picker.allFileInfo.size());

        // With the tutorial off, the storage button goes straight to the tree picker; a second
        // tree is listed after the volume root.
        click(picker, R.id.img_btn_sorter_or_storage);
        request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The second tree is the Docs folder of the same provider, built from the same authority
        // with the document id "primary:Docs".
        Uri docs = DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:Docs");
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(docs));
        idle();
        // The saved set now holds both URIs.
        assertEquals(2, prefs.getStringSet("Storage_Devices", null).size());
        assertEquals(Arrays.asList(tree, docs), Arrays.asList(picker.allFileInfo.get(0).uri, picker.allFileInfo.get(1).uri));
    }

    @Test
    public void cancelledTreePickerIsNotRelaunched() {
        // The tutorial flag is off so each picker goes straight to the tree picker. With no saved
        // roots, all three pickers start it when they resume.
        prefs.edit().putBoolean("SAF_Tutorial_Dialog", false).apply();
        ActivityController<CryptorActivity> cryptor = Robolectric.buildActivity(CryptorActivity.class).setup();
        ActivityController<SplitterActivity> splitter = Robolectric.buildActivity(SplitterActivity.class).setup();
        // The three document pickers are checked in turn, each opened from its own button on one
        // of the two activities.
        cryptor.get().BtnSelectDestDir_Click(null);
        cancelTreePickerThenStorageButton(cryptor, shown(cryptor.get(), "DocFolderPickerDialog"));
        cryptor.get().BtnSelectFiles_Click(null);
        cancelTreePickerThenStorageButton(cryptor, shown(cryptor.get(), "DocFilePickerDialog"));
        splitter.get().BtnSplitter_SelectFile_Click(null);
        cancelTreePickerThenStorageButton(splitter, shown(splitter.get(), "DocSingleFilePickerDialog"));
    }

    /** No roots saved: the picker's resume starts the tree picker; after a cancel it waits for the storage button. */
    private static void cancelTreePickerThenStorageButton(ActivityController<?> ctl, androidx.fragment.app.Fragment picker) {
        ShadowActivity shadow = shadowOf(ctl.get());
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Pausing before the answer and resuming after it plays the activity sitting behind the
        // system picker. The resume is the point where the tree picker would be started again if
        // the cancel were not kept.
        ctl.pause();
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        ctl.resume();
        idle();
        // No new request follows the resume, and the picker stays added.
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(picker.isAdded());
        // The storage button still starts the tree picker on demand. Cancel then closes this
        // picker before the test opens the next one.
        click(picker, R.id.img_btn_sorter_or_storage);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadow.getNextStartedActivityForResult().intent.getAction());
        click(picker, R.id.btnCancel);
    }

    @Test
    public void sortTheOpenFolder() {
        saveRoot();
        CryptorActivity act = Robolectric.buildActivity(CryptorActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        DocFilePickerDialog picker = (DocFilePickerDialog) shown(act, "DocFilePickerDialog");
        tap(picker.recyclerView, 0);
        // This tree has no Android folder, so Docs is the only folder ahead of the files, and
        // b9.bin precedes b10.bin by numeric comparison.
        assertEquals(Arrays.asList("Docs", "a.txt", "b9.bin", "b10.bin"), names(picker.items));

        // At the roots list this button starts the tree picker, as the storage-root test shows.
        // Inside an opened root it opens the document sorter instead.
        click(picker, R.id.img_btn_sorter_or_storage);
        SorterDialog sorter = (SorterDialog) shown(act, "DocFileSorterDialog");
        ((RadioButton) sorter.getView().findViewById(R.id.rb_size)).setChecked(true);
        click(sorter, R.id.btn_dialog_sorter_descending);

        // Size descending gives 900, 40 and 10 bytes, with the folder after the files.
        assertEquals(Arrays.asList("b9.bin", "a.txt", "b10.bin", "Docs"), names(picker.items));
        assertEquals("Size_Descending", prefs.getString("Sort_By_Order", ""));
        assertEquals("Descending", prefs.getString("File_Folder_Order", ""));
        assertNull(act.getSupportFragmentManager().findFragmentByTag("DocFileSorterDialog"));
        tap(picker.recyclerView, at(picker.items, "Docs"));
        // Opening Docs uses the saved order: 5 bytes, 3 bytes, then Sub.
        assertEquals(Arrays.asList("d2.txt", "d1.txt", "Sub"), names(picker.items));
    }

    @Test
    public void okWithoutAChoiceOnlyWarns() {
        saveRoot();
        CryptorActivity act = Robolectric.buildActivity(CryptorActivity.class).setup().get();
        act.BtnSelectFiles_Click(null);
        DocFilePickerDialog files = (DocFilePickerDialog) shown(act, "DocFilePickerDialog");
        tap(files.recyclerView, 0);
        click(files, R.id.btnOk);
        assertEquals("No file(s) selected.", ShadowToast.getTextOfLatestToast());
        // Either null or empty is accepted, since nothing had been picked on this activity yet.
        assertTrue(act.selectedFiles == null || act.selectedFiles.isEmpty());

        act.BtnSelectDestDir_Click(null);
        FolderPickerDialog folder = (FolderPickerDialog) shown(act, "DocFolderPickerDialog");
        // OK at the roots list, with no folder opened, shows a toast and leaves
        // myDestinationFolder null.
        click(folder, R.id.btnOk);
        assertEquals("Can't select folder at this location.", ShadowToast.getTextOfLatestToast());
        assertNull(act.myDestinationFolder);

        SplitterActivity split = Robolectric.buildActivity(SplitterActivity.class).setup().get();
        split.BtnSplitter_SelectFile_Click(null);
        SafFilePickerDialog single = (SafFilePickerDialog) shown(split, "DocSingleFilePickerDialog");
        tap(single.recyclerView, 0);
        // OK in the single picker right after opening the root, with no file tapped, shows a toast
        // and leaves selectedFile null.
        click(single, R.id.btnOk);
        assertEquals("No file was selected", ShadowToast.getTextOfLatestToast());
        assertNull(split.selectedFile);
    }
}
