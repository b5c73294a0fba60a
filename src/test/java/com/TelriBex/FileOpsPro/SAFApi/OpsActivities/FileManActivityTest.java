/*
 * Exercises the document-tree file manager end to end under Robolectric: a real temporary tree
 * named Test is served as documents, FileManActivity is started with that tree stored as a root,
 * and the tests tap rows, crumbs, menu items and dialog buttons, then check both the screen and
 * the files on disk. Folder listings and jobs run on the activity's worker thread, so settle()
 * alternately drains the worker looper and the main looper until the loading flag clears.
 * QuirkyTree replaces the provider where a test needs folders without sizes or listings that fail,
 * and its static switches are reset each time it is installed.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.filemanager.adapter.RootItemAdapter;
import app.model.FileItem;
import app.solraren.SorterDialog;
import testsupport.DocumentTrees;
import testsupport.StorageRootShadows;

// The two shadows let a whole volume's tree document open as a descriptor and report its figures.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StorageRootShadows.DirDescriptors.class, StorageRootShadows.StatVfs.class})
public class FileManActivityTest {

    // A fresh root for each test, so copies and moves from one test never show up in another.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The Test folder that setUp fills and that write and read resolve against.
    private File test;
    private SharedPreferences prefs;

    /** The stand-in answering as some real providers do: folders without a size; on request a listing fails. */
    public static class QuirkyTree extends FileTreeProvider {
        /** Every children query answers null. */
        static boolean childrenFail;
        /** The one-column listing (listFiles) finds none of the children the full query found. */
        static boolean childrenVanish;

        /**
         * Each row is copied value by value as strings into a new cursor, so every folder row can
         * lose its size the way some providers report folders.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A children query is recognised by the last path segment of its URI, so only listings
            // are affected by the switches.
            boolean children = "children".equals(uri.getLastPathSegment());
            if (children && childrenFail) return null;
            // A one-column projection is the query listFiles makes. Answering it with no rows
            // while the full query still has children makes a listing see two different sets of
            // entries.
            if (children && childrenVanish && projection.length == 1) return new MatrixCursor(projection);
            Cursor in = super.query(uri, projection, selection, args, order);
            MatrixCursor out = new MatrixCursor(in.getColumnNames());
            // getColumnIndex is -1 when the projection lacks the column, and the checks below
            // leave such rows unchanged.
            int size = in.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            int mime = in.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            while (in.moveToNext()) {
                Object[] row = new Object[in.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = in.getString(i);
                boolean dir = mime >= 0 && DocumentsContract.Document.MIME_TYPE_DIR.equals(row[mime]);
                // Only folder rows are blanked; file sizes still come through, so size sums over
                // files keep working.
                if (dir && size >= 0) row[size] = null;
                out.addRow(row);
            }
            return out;
        }
    }

    // The switches are static and outlive a test, so they are cleared before the provider is
    // created again.
    private static void serveQuirky() {
        QuirkyTree.childrenFail = false;
        QuirkyTree.childrenVanish = false;
        ProviderInfo info = new ProviderInfo();
        info.authority = FileTreeProvider.AUTHORITY;
        // The provider is registered under the same authority as the one DocumentTrees serves, so
        // later queries for these tree URIs reach QuirkyTree.
        Robolectric.buildContentProvider(QuirkyTree.class).create(info);
    }

    @Before
    public void setUp() throws IOException {
        // Resulting tree: Test contains a.txt (2048 bytes), b.txt ("bravo", 5 bytes), .hidden (1
        // byte) and sub; sub contains c.txt (1024 bytes) and deep/d.txt (512 bytes).
        DocumentTrees.serve(tmp.getRoot());
        // Test/{a.txt (2048 B), b.txt, .hidden, sub/{c.txt (1024 B), deep/d.txt (512 B)}}
        test = tmp.newFolder("Test");
        write("a.txt", repeat('a', 2048));
        write("b.txt", "bravo");
        write(".hidden", "h");
        write("sub/c.txt", repeat('c', 1024));
        write("sub/deep/d.txt", repeat('d', 512));
        // The manager reads its roots from Storage_Devices. SAF_Tutorial_Dialog set to false keeps
        // the tutorial dialog from opening in every test but the one that removes it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        prefs.edit().putStringSet("Storage_Devices", set(tree("Test"))).putBoolean("SAF_Tutorial_Dialog", false)
                .apply();
    }

    // ---- helpers ----

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    // Parent folders are created first, so nested paths such as sub/deep/d.txt need no separate
    // setup.
    private void write(String path, String content) throws IOException {
        File file = new File(test, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(test, path).toPath()), StandardCharsets.UTF_8);
    }

    // "primary:" plus a path under the served root becomes a tree URI. An empty path gives the
    // whole volume, which lists under the temp root's own name.
    private static String tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:" + path).toString();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idling after setup lets the root list posted at start reach the adapter.
    private static FileManActivity start() {
        FileManActivity a = Robolectric.buildActivity(FileManActivity.class).setup().get();
        idleMain();
        return a;
    }

    /** Runs the worker's queue and the main looper until no listing is running. */
    private static void settle(FileManActivity a) {
        // Up to 500 rounds of about 10 ms, so roughly five seconds before the test fails. Each
        // round lets the worker post its result and the main looper apply it, because the loading
        // flag only clears on the UI thread.
        for (int n = 0; n < 500; n++) {
            shadowOf(a.workerThread.getLooper()).idle();
            idleMain();
            if (!a.loading) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("listing did not finish");
    }

    /** Starts the manager and opens the root "Test". */
    private static FileManActivity openTest() {
        FileManActivity a = start();
        row(a, "Test").performClick();
        settle(a);
        return a;
    }

    private static String nameOf(FileItem item) {
        // Items whose name field is null are named through their DocumentFile.
        return item.name != null ? item.name : item.documentFile.getName();
    }

    private static List<String> names(FileManActivity a) {
        List<String> names = new ArrayList<>();
        for (FileItem item : a.items) names.add(nameOf(item));
        return names;
    }

    private static FileItem item(FileManActivity a, String name) {
        // A name that is not listed gives index -1, and get(-1) throws.
        return a.items.get(names(a).indexOf(name));
    }

    private static View row(FileManActivity a, int position) {
        RecyclerView rv = a.recyclerView;
        // A 4000-pixel-high layout gives every row of these small folders a view holder.
        // findViewHolderForAdapterPosition returns null for a position that was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(FileManActivity a, String name) {
        int position = names(a).indexOf(name);
        // The assertion message shows the whole listing when a name is not found.
        assertTrue(name + " not listed in " + names(a), position >= 0);
        return row(a, position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String crumb(FileManActivity a, int index) {
        return ((TextView) a.breadcrumbBar.getChildAt(index)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void select(FileManActivity a, String... names) {
        // A long press starts or extends selection mode for each named row in turn.
        for (String name : names) row(a, name).performLongClick();
    }

    private static Dialog create(FileManActivity a, int menuId, String name) {
        // Opens the create dialog from the options menu, types the name, confirms, and waits for
        // the worker to finish and the list to reload.
        shadowOf(a).clickMenuItem(menuId);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.edit_txt_file_manager_enter_name)).setText(name);
        d.findViewById(R.id.btn_file_manager_create_dialog_ok).performClick();
        settle(a);
        return d;
    }

    private static Dialog rename(FileManActivity a, String from, String to) {
        // The rename dialog opens pre-filled with the selected name, which is asserted before the
        // new name is typed.
        select(a, from);
        a.findViewById(R.id.btn_file_manager_action_rename).performClick();
        Dialog d = dialog();
        EditText edit = d.findViewById(R.id.edit_txt_file_name);
        assertEquals(from, edit.getText().toString());
        edit.setText(to);
        d.findViewById(R.id.btn_file_rename_dialog_ok).performClick();
        settle(a);
        return d;
    }

    private static Dialog details(FileManActivity a) {
        a.findViewById(R.id.btn_file_manager_action_details).performClick();
        Dialog d = dialog();
        // The size line reads Loading while the worker is still summing, so the loop polls up to
        // 500 times, idling the main looper between checks.
        for (int n = 0; n < 500 && text(d, R.id.txt_file_manager_details_size).contains("Loading"); n++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idleMain();
        }
        return d;
    }

    // ---- storage roots ----

    @Test
    public void rootsListedByNameVolumesFirstAndInvalidRootReported() throws IOException {
        new File(tmp.getRoot(), "Alpha").mkdir();
        // Alpha and Test are folders under the served root, and tree("") is the whole volume.
        prefs.edit().putStringSet("Storage_Devices", set(tree("Test"), tree("Alpha"), tree(""))).apply();
        FileManActivity a = start();

        assertTrue(a.recyclerView.getAdapter() instanceof RootItemAdapter);
        // The volume comes first, and the folders follow sorted by name (Alpha before Test).
        assertEquals(Arrays.asList(tmp.getRoot().getName(), "Alpha", "Test"), names(a));
        assertEquals("Alpha", text(row(a, 1), R.id.txt_file_name_file_manager_root_item));
        assertEquals("Folder", text(row(a, 2), R.id.txt_file_size_file_manager_root_item));
        // The whole volume shows used/total figures of the file system holding it.
        FileStore store = Files.getFileStore(tmp.getRoot().toPath());
        // Total space rounded down to whole blocks. The volume row must end with this figure, and
        // it must not start with 0 Byte, so the used figure is taken from the file system.
        String total = RootItemAdapter.formatBytes(store.getTotalSpace() / store.getBlockSize() * store.getBlockSize());
        String figures = text(row(a, 0), R.id.txt_file_size_file_manager_root_item);
        assertTrue(figures, figures.endsWith("/" + total) && !figures.startsWith("0 Byte"));
        assertEquals(View.INVISIBLE, a.noItemsLayout.getVisibility());

        // A plain document URI rather than a tree URI is not a usable root, and starting the
        // manager reports it with a toast.
        prefs.edit().putStringSet("Storage_Devices",
                set("content://" + FileTreeProvider.AUTHORITY + "/document/primary%3ATest")).apply();
        start();
        assertEquals("Invalid root path detected, Please revert back to default settings and re-launch Manager to "
                + "select a root point again.", toast());
    }

    @Test
    public void volumeRowBoundInFolderRowsHolderShowsItsBar() {
        prefs.edit().putStringSet("Storage_Devices", set(tree("Test"), tree(""))).apply();
        FileManActivity a = start();
        // One holder is bound to the folder row at position 1 and then reused for the volume row
        // at position 0, as a recycled holder would be. The progress bar must turn visible again
        // after the folder binding.
        RecyclerView.ViewHolder holder = a.rootAdapter.onCreateViewHolder(a.recyclerView, 0);
        a.rootAdapter.onBindViewHolder(holder, 1);
        a.rootAdapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE,
                holder.itemView.findViewById(R.id.progress_bar_file_manager_root_item).getVisibility());
    }

    // ---- add a root through the tutorial and the system folder picker ----

    @Test
    public void tutorialThenPickerStoresPickedTreeOnce() {
        // With no roots and no tutorial flag, the screen starts empty and the tutorial dialog
        // opens.
        prefs.edit().remove("Storage_Devices").remove("SAF_Tutorial_Dialog").apply();
        FileManActivity a = start();
        assertEquals(View.VISIBLE, a.noItemsLayout.getVisibility());

        Dialog tutorial = dialog();
        // Ticking the box stores false at once, before OK is pressed, so later menu taps skip the
        // tutorial.
        tutorial.findViewById(R.id.cb_file_manager_saf_tut).performClick();
        assertFalse(prefs.getBoolean("SAF_Tutorial_Dialog", true));
        tutorial.findViewById(R.id.btn_file_manager_saf_tut_ok).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(42, request.requestCode);

        Uri picked = Uri.parse(tree("Test"));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The same tree is delivered twice. Storage_Devices is a set, so it keeps a single entry
        // and the root list shows one row.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(set(tree("Test")), prefs.getStringSet("Storage_Devices", null));
        // The picked tree's access is persisted through the content resolver so it stays usable
        // later.
        assertEquals(picked, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(1, a.items.size());
        assertEquals("Test", text(row(a, 0), R.id.txt_file_name_file_manager_root_item));

        // With the tutorial switched off the menu entry goes straight to the picker.
        shadowOf(a).clickMenuItem(R.id.btn_select_Storage_file_manager);
        assertEquals(42, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    // ---- open a root, browse with crumbs and back ----

    @Test
    public void openRootBrowseWithCrumbsAndBack() {
        FileManActivity a = openTest();
        // Folders are listed before files, and .hidden is left out because hidden files are not
        // shown by default.
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names(a));
        assertEquals("Test / ", crumb(a, 1));
        assertFalse(a.selectStorageItem.isVisible());
        assertTrue(a.sortItem.isVisible());
        assertTrue(a.createFileItem.isEnabled());
        View aRow = row(a, "a.txt");
        // 2048 bytes shows as 2.00 Kb, and the extension badge shows txt.
        assertEquals("2.00 Kb", text(aRow, R.id.txtFileSize));
        assertEquals("txt", text(aRow, R.id.txt_icon_extension));
        assertEquals(new Date(new File(test, "a.txt").lastModified()).toString(), text(aRow, R.id.txtFileModDate));
        assertEquals("Folder", text(row(a, "sub"), R.id.txtFileSize));

        row(a, "sub").performClick();
        settle(a);
        assertEquals(Arrays.asList("deep", "c.txt"), names(a));
        row(a, "deep").performClick();
        settle(a);
        assertEquals(Arrays.asList("d.txt"), names(a));
        // Crumbs are the home entry plus one per level: Test, sub and deep make 4.
        assertEquals(4, a.breadcrumbBar.getChildCount());
        assertEquals("deep / ", crumb(a, 3));

        // Tapping the sub crumb lists sub and trims the crumbs after it, leaving 3.
        a.breadcrumbBar.getChildAt(2).performClick();
        settle(a);
        assertEquals("sub", a.currentFolder.name);
        assertEquals(3, a.breadcrumbBar.getChildCount());
        a.onBackPressed();
        settle(a);
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names(a));
        assertEquals(2, a.breadcrumbBar.getChildCount());

        row(a, "sub").performClick();
        settle(a);
        a.breadcrumbBar.getChildAt(1).performClick();
        settle(a);
        assertEquals(a.rootItem, a.currentFolder);
        assertEquals(2, a.breadcrumbBar.getChildCount());

        // Back from the root folder returns to the storage-root list and shows the storage-select
        // menu entry again; back once more closes the activity.
        a.onBackPressed();
        assertTrue(a.atRoot);
        assertTrue(a.recyclerView.getAdapter() instanceof RootItemAdapter);
        assertEquals(1, a.breadcrumbBar.getChildCount());
        assertTrue(a.selectStorageItem.isVisible());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listingChangesShownListOnlyOnUiThreadAndFailedListingLeavesBackWorking() throws Exception {
        // 40 extra files make the root listing long enough to scroll in a 600-pixel-high list.
        for (int i = 0; i < 40; i++) write("f" + i + ".txt", "x");
        FileManActivity a = openTest();
        RecyclerView rv = a.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 600);
        rv.findViewHolderForAdapterPosition(names(a).indexOf("sub")).itemView.performClick();
        // The list on screen is scrolled while the folder is listed.
        rv.scrollBy(0, 3000);
        int shown = rv.getAdapter().getItemCount();
        // The loop waits until the worker has posted to the main looper, up to five seconds. Until
        // that message runs, the item count must be the one already shown, so the worker never
        // touches the displayed list itself.
        for (int n = 0; n < 500 && shadowOf(Looper.getMainLooper()).isIdle(); n++) Thread.sleep(10);
        assertEquals(shown, rv.getAdapter().getItemCount());
        settle(a);
        assertEquals(Arrays.asList("deep", "c.txt"), names(a));

        // A listing that fails (the entries change between the two queries) still ends the loading.
        serveQuirky();
        // With childrenVanish set, listing deep gets two answers that disagree. settle still
        // returns, so the failed listing clears the loading flag.
        QuirkyTree.childrenVanish = true;
        row(a, "deep").performClick();
        settle(a);
        QuirkyTree.childrenVanish = false;
        // The sub crumb still works after the failed listing, and the old sub contents come back.
        a.breadcrumbBar.getChildAt(2).performClick();
        settle(a);
        assertEquals(Arrays.asList("deep", "c.txt"), names(a));
    }

    // ---- open a file ----

    @Test
    public void tapFileOpensViewerOrOpenAsWhenNoneFits() {
        FileManActivity a = openTest();
        FileItem b = item(a, "b.txt");
        row(a, "b.txt").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(b.uri, view.getData());
        // text/plain is derived from the .txt name, and read permission is granted so the viewer
        // can open the document URI.
        assertEquals("text/plain", view.getType());
        assertEquals("FileOps", view.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // checkActivities makes Robolectric refuse intents with no matching activity, so the same
        // tap falls back to the open-as dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(a, "b.txt").performClick();
        assertTrue(dialog().findViewById(R.id.btn_open_as_text) instanceof Button);
    }

    // ---- select ----

    @Test
    public void checkboxLongPressTapAndSelectAllSelect() {
        FileManActivity a = openTest();
        // A checkbox tap outside selection mode selects the file instead of opening it.
        row(a, "a.txt").findViewById(R.id.item_check_box).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("1", a.counterView.getText().toString());
        assertEquals(View.VISIBLE, a.counterLayout.getVisibility());
        assertEquals(View.VISIBLE, a.actionsLayout.getVisibility());
        assertTrue(a.renameButton.isEnabled());

        select(a, "b.txt");
        assertEquals("2", a.counterView.getText().toString());
        // Rename needs exactly one selected item, so it turns off at two.
        assertFalse(a.renameButton.isEnabled());
        // In selection mode a tap on a folder selects it rather than opening it.
        row(a, "sub").performClick();
        // The folder stays the same because in selection mode the sub tap only selected the row.
        assertEquals("Test", a.currentFolder.documentFile.getName());
        assertEquals("3", a.counterView.getText().toString());
        // Share and open-as turn off once a folder is among the selection.
        assertFalse(a.shareButton.isEnabled());
        assertFalse(a.openAsButton.isEnabled());
        row(a, "b.txt").performClick();
        assertEquals("2", a.counterView.getText().toString());

        // Select all covers the three listed items: sub, a.txt and b.txt.
        a.findViewById(R.id.btn_file_manager_counter_select_all).performClick();
        assertEquals(3, a.selectedItems.size());
        a.findViewById(R.id.btn_file_manager_counter_cancel).performClick();
        settle(a);
        assertTrue(a.selectedItems.isEmpty());
        assertFalse(a.selectionMode);
        assertEquals(View.INVISIBLE, a.counterLayout.getVisibility());
    }

    // ---- create file and folder ----

    @Test
    public void createFileRefusesEmptyNameAndClash() {
        FileManActivity a = openTest();
        Dialog d = create(a, R.id.file_manager_menu_create_file, "new.txt");
        assertEquals("Create new file", text(d, R.id.txt_file_manager_title));
        assertTrue(new File(test, "new.txt").isFile());
        // A created file starts empty and appears in the reloaded list.
        assertEquals(0, new File(test, "new.txt").length());
        assertTrue(names(a).contains("new.txt"));

        create(a, R.id.file_manager_menu_create_file, "");
        assertEquals("Did not enter a name!", toast());
        // An existing name is refused with a toast, and no numbered copy such as a (1).txt is
        // made.
        create(a, R.id.file_manager_menu_create_file, "a.txt");
        assertEquals("There is a file / folder with same name exists at this location!", toast());
        assertFalse(new File(test, "a (1).txt").exists());

        select(a, "b.txt");
        shadowOf(a).clickMenuItem(R.id.file_manager_menu_create_file);
        // Creating is refused while rows are selected.
        assertEquals("Still selecting file(s)", toast());
    }

    @Test
    public void createFolderRefusesEmptyNameAndClash() {
        FileManActivity a = openTest();
        Dialog d = create(a, R.id.file_manager_menu_create_folder, "NewDir");
        assertEquals("Create new folder", text(d, R.id.txt_file_manager_title));
        assertTrue(new File(test, "NewDir").isDirectory());
        // NewDir is listed before sub because folders are sorted by name and uppercase N sorts
        // before lowercase s.
        assertEquals(Arrays.asList("NewDir", "sub", "a.txt", "b.txt"), names(a));

        create(a, R.id.file_manager_menu_create_folder, "");
        assertEquals("Did not enter a folder name!", toast());
        create(a, R.id.file_manager_menu_create_folder, "sub");
        assertEquals("There is a file / folder with same name exists at this location!", toast());
        assertFalse(new File(test, "sub (1)").exists());

        // Setting processing by hand stands for a running job, during which creating is refused.
        a.processing = true;
        shadowOf(a).clickMenuItem(R.id.file_manager_menu_create_folder);
        assertEquals("A process still running!", toast());
    }

    // ---- rename ----

    @Test
    public void renameSelectedFileRefusesClash() throws IOException {
        FileManActivity a = openTest();
        rename(a, "a.txt", "renamed.txt");
        assertFalse(new File(test, "a.txt").exists());
        assertEquals(repeat('a', 2048), read("renamed.txt"));
        assertTrue(names(a).contains("renamed.txt"));
        // A completed rename clears the selection and hides the action bar.
        assertTrue(a.selectedItems.isEmpty());
        assertEquals(View.INVISIBLE, a.actionsLayout.getVisibility());

        rename(a, "b.txt", "renamed.txt");
        assertEquals("There is a file or folder with same name exists at this location!", toast());
        // Renaming onto an existing name leaves both files unchanged.
        assertEquals("bravo", read("b.txt"));
        assertEquals(repeat('a', 2048), read("renamed.txt"));
    }

    @Test
    public void renameWithEmptyNameLeavesSelectionBarsHidden() {
        FileManActivity a = openTest();
        // The empty name is refused, and the selection bars are hidden anyway.
        rename(a, "a.txt", "");
        assertEquals("Did not enter a name!", toast());
        assertTrue(a.selectedItems.isEmpty());
        assertFalse(a.selectionMode);
        assertEquals(View.INVISIBLE, a.actionsLayout.getVisibility());
        assertEquals(View.INVISIBLE, a.counterLayout.getVisibility());
    }

    // ---- delete ----

    @Test
    public void deleteConfirmedRemovesFilesAndFoldersCancelKeeps() {
        FileManActivity a = openTest();
        select(a, "a.txt", "sub");
        a.findViewById(R.id.btn_file_manager_action_delete).performClick();
        // Confirming removes the file and the whole sub tree, including its nested folder.
        dialog().findViewById(R.id.btn_confirm_deletion_dialog_confirm).performClick();
        settle(a);
        assertFalse(new File(test, "a.txt").exists());
        assertFalse(new File(test, "sub").exists());
        assertEquals(Arrays.asList("b.txt"), names(a));
        assertTrue(a.selectedItems.isEmpty());

        select(a, "b.txt");
        a.findViewById(R.id.btn_file_manager_action_delete).performClick();
        // Cancel deletes nothing but still clears the selection.
        dialog().findViewById(R.id.btn_confirm_deletion_dialog_cancel).performClick();
        settle(a);
        assertTrue(new File(test, "b.txt").exists());
        assertTrue(a.selectedItems.isEmpty());
    }

    // ---- copy ----

    @Test
    public void copyFileAndFolderOverwritingClashRefusedAtSourceAndRootList() throws IOException {
        write("other/c.txt", "old");
        FileManActivity a = openTest();
        row(a, "sub").performClick();
        settle(a);
        select(a, "c.txt", "deep");
        a.findViewById(R.id.btn_file_manager_action_copy_paste).performClick();
        assertEquals(View.VISIBLE, a.pasteLayout.getVisibility());

        // Pasting into the folder the items were copied from is refused.
        a.BtnPasteFiles_Click(null);
        assertEquals("Can't paste file(s) at same location", toast());
        // The home crumb leads to the root list, where pasting is also refused.
        a.findViewById(R.id.file_manager_breadcrumb_home).performClick();
        a.BtnPasteFiles_Click(null);
        assertEquals("Can't paste file(s) at this location", toast());

        row(a, "Test").performClick();
        settle(a);
        row(a, "other").performClick();
        settle(a);
        a.BtnPasteFiles_Click(null);
        Dialog clash = dialog();
        ListView list = clash.findViewById(R.id.list_view_file_exists_dialog);
        // Only c.txt clashes in other; deep is new there, so it is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("c.txt", list.getAdapter().getItem(0));
        clash.findViewById(R.id.btn_file_exists_dialog_overwrite).performClick();
        settle(a);

        // Overwrite replaces other/c.txt and copies deep. The copy leaves the sub sources in
        // place, and the job ends with processing off and the progress bar hidden.
        assertEquals(repeat('c', 1024), read("other/c.txt"));
        assertEquals(repeat('d', 512), read("other/deep/d.txt"));
        assertEquals(repeat('c', 1024), read("sub/c.txt"));
        assertEquals(repeat('d', 512), read("sub/deep/d.txt"));
        assertEquals(Arrays.asList("deep", "c.txt"), names(a));
        assertFalse(a.processing);
        assertEquals(View.INVISIBLE, a.progressLayout.getVisibility());
    }

    // ---- move ----

    @Test
    public void moveFilesAndFolderSkippingClash() throws IOException {
        // sub already has a b.txt, so the move of a.txt, b.txt and box into sub meets one clash,
        // and Skip is chosen for it.
        write("sub/b.txt", "old b");
        write("box/e.txt", "echo");
        FileManActivity a = openTest();
        select(a, "a.txt", "b.txt", "box");
        a.findViewById(R.id.btn_file_manager_action_move_paste).performClick();
        row(a, "sub").performClick();
        settle(a);
        a.BtnPasteFiles_Click(null);
        dialog().findViewById(R.id.btn_file_exists_dialog_skip).performClick();
        settle(a);

        // The moved items leave their source; the skipped b.txt stays where it was and the
        // target's old b.txt is kept.
        assertFalse(new File(test, "a.txt").exists());
        assertEquals(repeat('a', 2048), read("sub/a.txt"));
        assertFalse(new File(test, "box").exists());
        assertEquals("echo", read("sub/box/e.txt"));
        assertEquals("bravo", read("b.txt"));
        assertEquals("old b", read("sub/b.txt"));
        // The new listing of sub shows folders first, then files by name.
        assertEquals(Arrays.asList("box", "deep", "a.txt", "b.txt", "c.txt"), names(a));
    }

    @Test
    public void copyAndMoveFolderOntoSameNameFolderReuseItsEntriesAndMoveLeavesNoSource() throws IOException {
        // other/sub already exists with older c.txt and deep/d.txt, so pasting sub there merges
        // into it.
        write("other/sub/c.txt", "old c");
        write("other/sub/deep/d.txt", "old d");
        FileManActivity a = openTest();
        select(a, "sub");
        a.findViewById(R.id.btn_file_manager_action_copy_paste).performClick();
        row(a, "other").performClick();
        settle(a);
        a.BtnPasteFiles_Click(null);
        dialog().findViewById(R.id.btn_file_exists_dialog_overwrite).performClick();
        settle(a);
        assertEquals(repeat('c', 1024), read("other/sub/c.txt"));
        assertEquals(repeat('d', 512), read("other/sub/deep/d.txt"));
        // The merge reuses the existing folders, so no second sub or deep appears next to them.
        assertEquals(Arrays.asList("c.txt", "deep"), sorted(new File(test, "other/sub").list()));
        assertEquals(Arrays.asList("d.txt"), sorted(new File(test, "other/sub/deep").list()));

        a.breadcrumbBar.getChildAt(1).performClick();
        settle(a);
        // The source c.txt is changed so the move's overwrite can be told apart from the earlier
        // copy.
        write("sub/c.txt", "new c");
        select(a, "sub");
        a.findViewById(R.id.btn_file_manager_action_move_paste).performClick();
        row(a, "other").performClick();
        settle(a);
        a.BtnPasteFiles_Click(null);
        dialog().findViewById(R.id.btn_file_exists_dialog_overwrite).performClick();
        settle(a);
        // After the move, the source sub is gone and only the moved content remains in other/sub.
        assertFalse(new File(test, "sub").exists());
        assertEquals("new c", read("other/sub/c.txt"));
        assertEquals(Arrays.asList("c.txt", "deep"), sorted(new File(test, "other/sub").list()));
    }

    @Test
    public void folderIsNotPastedBelowItself() throws IOException {
        write("other/e.txt", "echo");
        FileManActivity a = openTest();
        select(a, "sub");
        a.findViewById(R.id.btn_file_manager_action_copy_paste).performClick();
        // The checked row of the folder opens once the list is reloaded (into "other" and back).
        row(a, "other").performClick();
        settle(a);
        a.onBackPressed();
        settle(a);
        row(a, "sub").performClick();
        settle(a);
        row(a, "deep").performClick();
        settle(a);
        // deep lies inside the copied sub, so pasting here is refused and deep keeps only d.txt.
        a.BtnPasteFiles_Click(null);
        assertEquals("Can't paste file(s) at same location", toast());
        settle(a);
        assertEquals(Arrays.asList("d.txt"), sorted(new File(test, "sub/deep").list()));
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void moveKeepsSourceWhenWrittenCopyCannotBeClosed() throws IOException {
        FileManActivity a = openTest();
        // The document URI the move will write its copy to. The stream registered for it accepts
        // the bytes but fails on close.
        Uri copy = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree("Test")), "primary:Test/sub/a.txt");
        shadowOf(a.getContentResolver()).registerOutputStream(copy, new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("No space left on device");
            }
        });
        select(a, "a.txt");
        a.findViewById(R.id.btn_file_manager_action_move_paste).performClick();
        row(a, "sub").performClick();
        settle(a);
        a.BtnPasteFiles_Click(null);
        settle(a);
        // Because the written copy could not be closed, the source a.txt must still hold its full
        // 2048 bytes.
        assertEquals(repeat('a', 2048), read("a.txt"));
    }

    // ---- share ----

    @Test
    public void shareSendsSelectedDocumentUris() {
        FileManActivity a = openTest();
        select(a, "a.txt", "b.txt");
        a.findViewById(R.id.btn_file_manager_action_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        // The send intent carries the document URIs in selection order.
        assertEquals(Arrays.asList(item(a, "a.txt").uri, item(a, "b.txt").uri),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    // ---- details ----

    @Test
    public void detailsOfFileFolderAndSeveral() {
        FileManActivity a = openTest();
        select(a, "a.txt");
        Dialog d = details(a);
        assertEquals("Single selection", text(d, R.id.txt_file_manager_details_title));
        assertEquals("Name: a.txt", text(d, R.id.txt_file_manager_details_name));
        // The location is built from the document id primary:Test/a.txt.
        assertEquals("Location: primary/Test/a.txt", text(d, R.id.txt_file_manager_details_path));
        assertEquals("Size: 2.00 Kb", text(d, R.id.txt_file_manager_details_size));
        assertEquals("Mod. Date: " + new Date(new File(test, "a.txt").lastModified()),
                text(d, R.id.txt_file_manager_details_mod_date));
        assertEquals(View.GONE, d.findViewById(R.id.txt_file_manager_details_selected).getVisibility());
        a.BtnCancel_Click(null);
        settle(a);

        // A folder's size is the sum of the file sizes below it (1024 + 512 bytes).
        select(a, "sub");
        d = details(a);
        assertEquals("Size: 1.50 Kb", text(d, R.id.txt_file_manager_details_size));
        assertEquals("Contains: 1 file(s), 1 folder(s)", text(d, R.id.txt_file_manager_details_selected));
        a.BtnCancel_Click(null);
        settle(a);

        select(a, "a.txt", "sub");
        d = details(a);
        assertEquals("Multiple selections", text(d, R.id.txt_file_manager_details_title));
        assertEquals("Location: primary/Test", text(d, R.id.txt_file_manager_details_path));
        // a.txt (2048 bytes) plus sub (1536 bytes) gives 3584 bytes, shown as 3.50 Kb.
        assertEquals("Size: 3.50 Kb", text(d, R.id.txt_file_manager_details_size));
        assertEquals("Selected: 1 file(s), 1 folder(s)", text(d, R.id.txt_file_manager_details_selected));
    }

    @Test
    public void folderDetailsSkipFolderSizesAndReportFailedListing() {
        // QuirkyTree reports folders without a size. The total is still 1.50 Kb, so only file
        // sizes are added.
        serveQuirky();
        FileManActivity a = openTest();
        select(a, "sub");
        Dialog d = details(a);
        assertEquals("Size: 1.50 Kb", text(d, R.id.txt_file_manager_details_size));
        a.BtnCancel_Click(null);
        settle(a);

        // With every children query answering null, the failure is shown in a toast and the counts
        // stay at zero.
        QuirkyTree.childrenFail = true;
        select(a, "sub");
        d = details(a);
        assertEquals("Failed query: null", toast());
        assertEquals("Contains: 0 file(s), 0 folder(s)", text(d, R.id.txt_file_manager_details_selected));
    }

    // ---- open as ----

    @Test
    public void openAsTextImageAndSizeLimit() throws IOException {
        // One byte more than 300 KiB (307201 bytes) goes just over the text limit.
        write("big.txt", repeat('x', 300 * 1024 + 1));
        FileManActivity a = openTest();
        a.BtnOpenAs_Click(null);
        // Open as with nothing selected only shows a toast.
        assertEquals("No selection", toast());

        select(a, "b.txt");
        a.findViewById(R.id.btn_file_manager_action_open_as).performClick();
        dialog().findViewById(R.id.btn_open_as_text).performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the document URI and its name as string extras.
        assertEquals(item(a, "b.txt").uri.toString(), editor.getStringExtra("SAFFileUri"));
        assertEquals("b.txt", editor.getStringExtra("SAFFileName"));

        a.findViewById(R.id.btn_file_manager_action_open_as).performClick();
        dialog().findViewById(R.id.btn_open_as_image).performClick();
        Intent image = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals("Image Viewer", image.getStringExtra(Intent.EXTRA_TITLE));

        a.BtnCancel_Click(null);
        settle(a);
        select(a, "big.txt");
        a.findViewById(R.id.btn_file_manager_action_open_as).performClick();
        dialog().findViewById(R.id.btn_open_as_text).performClick();
        idleMain();
        assertEquals("Maximum file size for TXT files is 300.00 Kb", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---- sort ----

    @Test
    public void sortBySizeDescendingPutsFoldersLastAndIsSaved() {
        prefs.edit().putBoolean("Show_Hid_Files", true).apply();
        FileManActivity a = openTest();
        // Show_Hid_Files makes .hidden appear. By default, folders come first and then names in
        // order.
        assertEquals(Arrays.asList("sub", ".hidden", "a.txt", "b.txt"), names(a));
        shadowOf(a).clickMenuItem(R.id.btn_sort_file_manager);
        idleMain();
        SorterDialog sorter = (SorterDialog) a.getSupportFragmentManager().findFragmentByTag("DocFileSorterDialog");
        Dialog d = sorter.getDialog();
        ((RadioGroup) d.findViewById(R.id.rg_sorter)).check(R.id.rb_size);
        d.findViewById(R.id.btn_dialog_sorter_descending).performClick();
        idleMain();

        // Sorted by size in descending order, the files run a.txt (2048), b.txt (5), .hidden (1),
        // and the folder comes last.
        assertEquals(Arrays.asList("a.txt", "b.txt", ".hidden", "sub"), names(a));
        assertEquals("b.txt", text(row(a, 1), R.id.txtFileName));
        // The chosen order is saved to the preferences, so the next listing of sub uses it too,
        // with c.txt before deep.
        assertEquals("Size_Descending", prefs.getString("Sort_By_Order", ""));
        assertEquals("Descending", prefs.getString("File_Folder_Order", ""));

        // The next listing keeps the stored order.
        row(a, "sub").performClick();
        settle(a);
        assertEquals(Arrays.asList("c.txt", "deep"), names(a));
    }

    // ---- stop a running job ----

    @Test
    public void backOrCrumbWhileProcessingOffersTermination() {
        FileManActivity a = openTest();
        row(a, "sub").performClick();
        settle(a);
        // processing is set by hand to act as a running job; long presses then select nothing.
        a.processing = true;
        select(a, "c.txt");
        assertTrue(a.selectedItems.isEmpty());

        a.onBackPressed();
        // Back while processing asks first. Cancel keeps the job and the current folder.
        dialog().findViewById(R.id.btn_file_manager_cancel_processing_cancel).performClick();
        assertTrue(a.processing);
        assertEquals("sub", a.currentFolder.name);

        a.breadcrumbBar.getChildAt(2).performClick();
        // Terminate from the crumb prompt ends processing, but the crumb count stays at 3, so the
        // tap does not navigate.
        dialog().findViewById(R.id.btn_file_manager_cancel_processing_terminate).performClick();
        assertFalse(a.processing);
        assertEquals("Process is being terminated", toast());
        assertEquals(3, a.breadcrumbBar.getChildCount());
    }
}
