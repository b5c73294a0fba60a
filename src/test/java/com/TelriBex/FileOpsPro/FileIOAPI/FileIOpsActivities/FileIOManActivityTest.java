/*
 * Drives the java.io file manager screen end to end under Robolectric and checks its listings,
 * breadcrumbs, dialogs, toasts, started intents and the files left on disk. Each test first calls
 * start or open, so that act exists, then taps rows, crumbs, menu items and buttons through the
 * helpers. Folder listings finish on a background thread, so settle polls the main looper until
 * isLoading clears. Copy, move and delete run on the worker thread's looper, so runWorker drains
 * that looper before it settles the UI. Every test rebuilds the tree and the preferences in setUp,
 * so no test depends on another.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.filelist.StorageRootAdapter;
import app.fileio.file.ExtendedFile;
import testsupport.StorageRootShadows;

/**
 * The java.io file manager's jobs on a folder tree under a mounted storage root named
 * "0": top.txt, src/a.txt (512 B), src/b.txt (2000 B), src/d/c.txt (30 B), dst/ and a hidden file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StorageRootShadows.Volumes.class, StorageRootShadows.DirDescriptors.class,
        StorageRootShadows.StatVfs.class})
public class FileIOManActivityTest {

    // root is the folder returned for the shadowed mounted root; src and dst are its two
    // subfolders, and tests compare currentDir against their absolute paths.
    private File root, src, dst;
    // Stays null until start() builds the activity, so every helper that reads it needs start or
    // open to run first.
    private FileIOManActivity act;

    @Before
    public void setUp() throws IOException {
        // Only this root is mounted unless a test adds another before start, so row(0) on the
        // roots list is this root.
        root = StorageRootShadows.addMountedRoot("0");
        src = new File(root, "src");
        dst = new File(root, "dst");
        // mkdirs on src/d creates src as well; with the short-circuit, a failure on the first call
        // also fails the assertion without creating dst.
        assertTrue(new File(src, "d").mkdirs() && dst.mkdirs());
        // The sizes are chosen for the checks below: 512 B shows as 0.50 Kb (512/1024), 30 B as
        // 0.03 Kb, and 2000 B makes b.txt the largest entry for the size sort.
        write(new File(root, "top.txt"), 10);
        // The leading dot makes this entry the one the listing must hide.
        write(new File(root, ".hidden"), 10);
        write(new File(src, "a.txt"), 512);
        write(new File(src, "b.txt"), 2000);
        write(new File(src, "d/c.txt"), 30);
        // commit writes synchronously, so the activity reads theme 0 with thumbnails off when it
        // is created; the thumbnail test overwrites the flag before it opens the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putInt("Theme_Num", 0).putBoolean("Show_File_Thumbnail", false).commit();
    }

    // Fills the file with lowercase letters, offset by the length of the file's name, so
    // same-sized files with different names get different bytes; a.txt (name length 5) starts with
    // 'f'.
    private static void write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) ('a' + (i + file.getName().length()) % 26);
        // Files.write creates the file or truncates an existing one, so a test can also use it to
        // replace the fixture content.
        Files.write(file.toPath(), bytes);
    }

    // Returns the content as text so that a copied file and its source can be compared with
    // assertEquals.
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    private void start() {
        // setup() carries the activity through create, start and resume, and get() returns the
        // live instance kept in act.
        act = Robolectric.buildActivity(FileIOManActivity.class).setup().get();
        // AppCompat builds the options menu from a posted frame callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Fails at once if the menu was never inflated, before any test uses sortItem or the other
        // menu items.
        assertNotNull(act.sortItem);
    }

    /** Runs the main looper until the folder listing thread has handed its result over. */
    private void settle() {
        // The check uses at most 1000 rounds with a 5 ms sleep each, so a listing gets about five
        // seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs any hand-over the listing thread has already posted, and only
            // after that is isLoading read.
            shadowOf(Looper.getMainLooper()).idle();
            if (!act.isLoading)
                return;
            try {
                // The sleep gives the listing thread real time to finish, because idling the main
                // looper does not advance it.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("listing did not finish");
    }

    /** Lets the copy / move / delete task on the worker thread finish, then the UI catch up. */
    private void runWorker() {
        // Idling the worker's looper runs the queued file task. settle then runs what that task
        // posted to the main looper and waits for the refreshed listing.
        shadowOf(act.workerThread.getLooper()).idle();
        settle();
    }

    private View row(int position) {
        RecyclerView list = act.fileList;
        // Exact 1080 by 4000 specs give the RecyclerView room to bind view holders for every
        // fixture row. If a position were left unbound, findViewHolderForAdapterPosition would
        // return null and the itemView call would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The layout is redone on every call so the rows reflect the adapter's latest data after a
        // listing or a selection change.
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(String name) {
        // Looks for the name in currentFiles and uses its index as the adapter position, which
        // holds only while the adapter shows currentFiles.
        for (int i = 0; i < act.currentFiles.size(); i++)
            if (act.currentFiles.get(i).getName().equals(name))
                return row(i);
        // The message lists the names that were shown, so a failed lookup shows what the listing
        // held.
        throw new AssertionError(name + " not listed in " + names());
    }

    private ArrayList<String> names() {
        // Keeps the order of currentFiles, which is the order the sorting and listing assertions
        // check.
        ArrayList<String> names = new ArrayList<>();
        for (ExtendedFile f : act.currentFiles)
            names.add(f.getName());
        return names;
    }

    private String crumb(int index) {
        // Index 0 is the crumb that is present even on the roots list, and each folder opened
        // after it adds one child, so crumb(1) is the root's crumb.
        return ((TextView) act.breadcrumbLayout.getChildAt(index)).getText().toString();
    }

    /** Starts the screen, taps the root row and then each named folder row. */
    private void open(String... folders) {
        start();
        // Position 0 on the roots list is the first mounted root, so open() always starts from
        // root.
        row(0).performClick();
        settle();
        for (String folder : folders) {
            // Each tap waits for its listing, so the next name is looked up in the folder just
            // entered.
            row(folder).performClick();
            settle();
        }
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private Dialog dialog() {
        // Asserting isShowing keeps a test from reading a dialog that has already been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void dialogClick(int id) {
        dialog().findViewById(id).performClick();
        // Idling after the click runs what the click posted, such as a dismissal, a toast or a
        // listing request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        // Idling first lets a toast posted through the looper be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsMountedRootsWithTheirSpace() {
        // The second root is added before start so that it is found when the roots are listed.
        StorageRootShadows.addMountedRoot("card");
        start();
        assertEquals(2, act.storageRoots.size());
        assertTrue(act.fileList.getAdapter() instanceof StorageRootAdapter);
        assertEquals("Primary", ((TextView) row(0).findViewById(R.id.txt_file_name_file_manager_root_item)).getText());
        assertEquals("card", ((TextView) row(1).findViewById(R.id.txt_file_name_file_manager_root_item)).getText());
        // Sizes come from fstatvfs on the opened root; a writable root is marked selected.
        assertTrue(act.storageRoots.get(0).size > 0);
        assertTrue(act.storageRoots.get(0).selected);
        assertTrue(((TextView) row(0).findViewById(R.id.txt_file_size_file_manager_root_item)).getText().toString()
                .contains("/"));
        // On the roots list no empty-folder message, action bar or paste bar is shown.
        assertEquals(View.INVISIBLE, act.noItemsLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.actionsLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.pasteLayout.getVisibility());
    }

    @Test
    public void openingARootListsItFoldersFirstWithoutHiddenFiles() {
        // The listing puts folders before files, sorts each group by name, and leaves out .hidden.
        open();
        assertEquals(root.getAbsolutePath(), act.currentDir.getAbsolutePath());
        // The volume's own Android folder holds the app's external files folder.
        assertEquals(Arrays.asList("Android", "dst", "src", "top.txt"), names());
        // Two crumbs: the one present on the roots list plus the root's own.
        assertEquals(2, act.breadcrumbLayout.getChildCount());
        assertEquals("0 / ", crumb(1));
        assertTrue(act.storageSelected);
        assertTrue(act.sortItem.isVisible());
        assertTrue(act.createFileItem.isEnabled() && act.createFolderItem.isEnabled());
    }

    @Test
    public void tappingAFolderEntersItAndAddsACrumb() {
        // d sorts before a.txt because folders come first.
        open("src");
        assertEquals(src.getAbsolutePath(), act.currentDir.getAbsolutePath());
        assertEquals(Arrays.asList("d", "a.txt", "b.txt"), names());
        assertEquals("src / ", crumb(2));
    }

    // The shown rows stay as they are until the new listing is handed over on the UI thread.
    @Test
    public void theShownListChangesOnlyWhenTheListingArrives() {
        open();
        ArrayList<String> shown = names();
        // The click starts a listing but does not settle, so the old rows are still expected in
        // currentFiles and in the adapter count.
        row("src").performClick();
        assertEquals(shown, names());
        assertEquals(shown.size(), act.fileList.getAdapter().getItemCount());
        settle();
        assertEquals(Arrays.asList("d", "a.txt", "b.txt"), names());
    }

    // In thumbnail mode, a file that gives no thumbnail still shows its label and size.
    @Test
    public void thumbnailModeLabelsAFileWithoutAThumbnail() throws IOException {
        // The bytes are letters, not JPEG data, so this file gives no thumbnail.
        write(new File(src, "photo.jpg"), 512);
        // The flag is written before open, so the activity reads it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("Show_File_Thumbnail", true).commit();
        open("src");
        View row = row("photo.jpg");
        assertEquals("jpg", ((TextView) row.findViewById(R.id.txt_icon_extension)).getText().toString());
        // 512 B is shown as 0.50 Kb, as in the details dialog.
        assertEquals("0.50 Kb", ((TextView) row.findViewById(R.id.txtFileSize)).getText().toString());
        // No toast may appear for a file whose thumbnail cannot be made.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesUpThenToTheRootsThenLeaves() {
        // The path is root, src, d, so the crumbs are 4 and each back step removes one.
        open("src", "d");
        act.onBackPressed();
        settle();
        assertEquals(src.getAbsolutePath(), act.currentDir.getAbsolutePath());
        assertEquals(3, act.breadcrumbLayout.getChildCount());
        // Up in the action bar does the same.
        shadowOf(act).clickMenuItem(android.R.id.home);
        settle();
        assertEquals(root.getAbsolutePath(), act.currentDir.getAbsolutePath());
        // Going back from a root to the roots list needs no settle: the roots adapter is set at
        // once and the sort item is hidden.
        act.onBackPressed();
        assertTrue(act.isAtStorageRoot);
        assertTrue(act.fileList.getAdapter() instanceof StorageRootAdapter);
        assertEquals(1, act.breadcrumbLayout.getChildCount());
        assertFalse(act.sortItem.isVisible());
        assertFalse(act.isFinishing());
        // Back on the roots list finishes the activity instead of navigating.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void crumbsJumpBackAndHomeShowsTheRoots() {
        // The crumbs are root list, 0, src and d, so index 3 is the folder being shown.
        open("src", "d");
        // The last crumb is the folder already shown: nothing happens.
        act.breadcrumbLayout.getChildAt(3).performClick();
        assertEquals(4, act.breadcrumbLayout.getChildCount());
        // Tapping the root's crumb lists root and trims the crumbs after it.
        act.breadcrumbLayout.getChildAt(1).performClick();
        settle();
        assertEquals(root.getAbsolutePath(), act.currentDir.getAbsolutePath());
        assertEquals(2, act.breadcrumbLayout.getChildCount());
        // Home needs no settle: the roots adapter is set at once and the crumbs drop back to one.
        click(R.id.file_manager_breadcrumb_home);
        assertTrue(act.isAtStorageRoot);
        assertEquals(1, act.breadcrumbLayout.getChildCount());
        assertTrue(act.fileList.getAdapter() instanceof StorageRootAdapter);
    }

    @Test
    public void tappingAFileOpensItThroughTheFileProvider() {
        open("src");
        // A tap outside selection mode opens the file rather than selecting it.
        row("a.txt").performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // The file is handed out as a content URI of the app's provider with a read grant, not as
        // a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.TelriBex.FileOpsPro.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/src/a.txt"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("FileOps", intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void selectingShowsTheCountAndSwitchesTheActions() {
        open("src");
        // A long click starts selection mode and selects the row, so the counter reads 1.
        assertTrue(row("a.txt").performLongClick());
        assertEquals("1", act.counterText.getText().toString());
        assertEquals(View.VISIBLE, act.actionsLayout.getVisibility());
        assertEquals(View.VISIBLE, act.counterLayout.getVisibility());
        assertTrue(act.renameButton.isEnabled() && act.openAsButton.isEnabled() && act.shareButton.isEnabled());
        // Once selection mode is on, a plain tap also adds to the selection; with two items,
        // Rename and Open as turn off while Share stays on.
        row("b.txt").performClick();
        assertEquals("2", act.counterText.getText().toString());
        assertFalse(act.renameButton.isEnabled() || act.openAsButton.isEnabled());
        // Ticking a folder's box: one folder turns Share off and keeps Details.
        View box = row("d").findViewById(R.id.item_check_box);
        box.performClick();
        // a.txt, b.txt and d are now selected, so the count is 3.
        assertEquals(3, act.selectedFiles.size());
        assertFalse(act.shareButton.isEnabled());
        assertTrue(act.detailsButton.isEnabled());
        // Tapping a selected row drops it again.
        row("a.txt").performClick();
        assertEquals("2", act.counterText.getText().toString());
    }

    @Test
    public void selectAllThenCancel() {
        open("src");
        row("a.txt").performLongClick();
        // src shows d, a.txt and b.txt, so Select All gives 3, and each entry's own selected flag
        // is checked as well.
        click(R.id.btn_file_manager_counter_select_all);
        assertEquals(3, act.selectedFiles.size());
        assertEquals("3", act.counterText.getText().toString());
        for (ExtendedFile f : act.currentFiles)
            assertTrue(f.selected);
        // Cancel leaves selection mode and stays in src, with the current folder unchanged.
        click(R.id.btn_file_manager_counter_cancel);
        settle();
        assertTrue(act.selectedFiles.isEmpty());
        assertFalse(act.isSelecting);
        assertEquals(View.INVISIBLE, act.counterLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.actionsLayout.getVisibility());
        assertEquals(src.getAbsolutePath(), act.currentDir.getAbsolutePath());
    }

    @Test
    public void copyPastesIntoAnotherFolderAndKeepsTheSources() throws IOException {
        open("src");
        row("a.txt").performLongClick();
        row("d").performLongClick();
        // Copy only remembers the selection and shows the paste bar; nothing is written until
        // Paste is pressed.
        click(R.id.btn_file_manager_action_copy_paste);
        assertEquals(View.VISIBLE, act.pasteLayout.getVisibility());
        // Pasting into the folder the items came from is refused with a toast.
        click(R.id.btn_file_manager_paste);
        assertEquals("Can't paste file(s) at same location", toast());
        // Back goes from src to root, where the dst row can be tapped.
        act.onBackPressed();
        settle();
        row("dst").performClick();
        settle();
        click(R.id.btn_file_manager_paste);
        // The copy runs on the worker thread, and afterwards the screen shows dst with the pasted
        // folder first.
        runWorker();
        // Equal content shows a byte-for-byte copy, since write gives each file distinct bytes.
        assertEquals(read(new File(src, "a.txt")), read(new File(dst, "a.txt")));
        assertEquals(read(new File(src, "d/c.txt")), read(new File(dst, "d/c.txt")));
        assertTrue(new File(src, "a.txt").exists() && new File(src, "d/c.txt").exists());
        assertEquals(dst.getAbsolutePath(), act.currentDir.getAbsolutePath());
        assertEquals(Arrays.asList("d", "a.txt"), names());
        // After the paste, the paste bar, the progress panel and the selection are all cleared.
        assertEquals(View.INVISIBLE, act.pasteLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.progressLayout.getVisibility());
        assertTrue(act.selectedFiles.isEmpty());
    }

    // Copy with a clash answered with Skip.
    @Test
    public void copyClashSkipLeavesTheExistingFile() throws IOException {
        // Writing "old" to dst/a.txt beforehand creates the single name clash.
        Files.write(new File(dst, "a.txt").toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        open("src");
        row("a.txt").performLongClick();
        row("b.txt").performLongClick();
        click(R.id.btn_file_manager_action_copy_paste);
        act.onBackPressed();
        settle();
        row("dst").performClick();
        settle();
        click(R.id.btn_file_manager_paste);
        // The clash dialog lists only a.txt; b.txt has no file of that name in dst.
        ListView clashes = dialog().findViewById(R.id.list_view_file_exists_dialog);
        assertEquals(1, clashes.getAdapter().getCount());
        assertEquals("a.txt", clashes.getAdapter().getItem(0));
        dialogClick(R.id.btn_file_exists_dialog_skip);
        runWorker();
        // Skip keeps the existing file, while the file without a clash is still copied.
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals(read(new File(src, "b.txt")), read(new File(dst, "b.txt")));
    }

    // Move, with a clash answered with Overwrite.
    @Test
    public void moveOverwritesTheClashAndRemovesTheSources() throws IOException {
        // The content is read before the move, because the move removes the source.
        String a = read(new File(src, "a.txt"));
        Files.write(new File(dst, "a.txt").toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        open("src");
        row("a.txt").performLongClick();
        row("d").performLongClick();
        click(R.id.btn_file_manager_action_move_paste);
        act.onBackPressed();
        settle();
        row("dst").performClick();
        settle();
        click(R.id.btn_file_manager_paste);
        // dst/a.txt clashes, so Overwrite is chosen in the dialog before the worker runs.
        dialogClick(R.id.btn_file_exists_dialog_overwrite);
        runWorker();
        assertEquals(a, read(new File(dst, "a.txt")));
        assertTrue(new File(dst, "d/c.txt").isFile());
        assertFalse(new File(src, "a.txt").exists());
        // Moving a folder removes its whole source tree, while the unselected b.txt stays.
        assertFalse(new File(src, "d").exists());
        assertTrue(new File(src, "b.txt").exists());
        assertEquals(dst.getAbsolutePath(), act.currentDir.getAbsolutePath());
    }

    // A file inside a moved folder that fails to copy keeps the source folder.
    @Test
    public void moveKeepsAFolderWhoseFileFailedToCopy() throws IOException {
        // dst/d/c.txt is a folder with content, so c.txt cannot be copied over it.
        assertTrue(new File(dst, "d/c.txt").mkdirs());
        write(new File(dst, "d/c.txt/x"), 5);
        open("src");
        row("d").performLongClick();
        click(R.id.btn_file_manager_action_move_paste);
        act.onBackPressed();
        settle();
        row("dst").performClick();
        settle();
        click(R.id.btn_file_manager_paste);
        dialogClick(R.id.btn_file_exists_dialog_overwrite);
        runWorker();
        // The source file still being a file shows that src/d was kept, and x shows the
        // destination folder was not replaced.
        assertTrue(new File(src, "d/c.txt").isFile());
        assertTrue(new File(dst, "d/c.txt/x").isFile());
    }

    // A folder cannot be pasted into itself or below itself.
    @Test
    public void pasteIntoTheCopiedFolderItselfIsRefused() {
        open("src");
        row("d").performLongClick();
        click(R.id.btn_file_manager_action_copy_paste);
        act.onBackPressed();
        settle();
        // Tapping src and then d from root makes the destination the copied folder itself.
        row("src").performClick();
        settle();
        row("d").performClick();
        settle();
        click(R.id.btn_file_manager_paste);
        // The paste is refused, the paste bar stays up and no nested d/d is created.
        assertEquals("Can't paste file(s) at this location", toast());
        assertEquals(View.VISIBLE, act.pasteLayout.getVisibility());
        assertFalse(new File(src, "d/d").exists());
    }

    @Test
    public void deleteAsksThenRemovesFilesAndTrees() {
        open("src");
        row("b.txt").performLongClick();
        click(R.id.btn_file_manager_action_delete);
        // Cancel in the confirm dialog deletes nothing but still clears the selection.
        dialogClick(R.id.btn_confirm_deletion_dialog_cancel);
        settle();
        assertTrue(new File(src, "b.txt").exists());
        assertTrue(act.selectedFiles.isEmpty());
        row("b.txt").performLongClick();
        row("d").performLongClick();
        click(R.id.btn_file_manager_action_delete);
        // Confirm deletes b.txt and the whole d tree on the worker, and a.txt is the only entry
        // left.
        dialogClick(R.id.btn_confirm_deletion_dialog_confirm);
        runWorker();
        assertFalse(new File(src, "b.txt").exists());
        assertFalse(new File(src, "d").exists());
        assertTrue(new File(src, "a.txt").exists());
        assertEquals(Arrays.asList("a.txt"), names());
        assertEquals(View.INVISIBLE, act.progressLayout.getVisibility());
    }

    @Test
    public void renameRefusesAClashAndRenamesOtherwise() {
        open("src");
        row("a.txt").performLongClick();
        click(R.id.btn_file_manager_action_rename);
        // The rename dialog opens with the current name filled in.
        EditText name = dialog().findViewById(R.id.edit_txt_file_name);
        assertEquals("a.txt", name.getText().toString());
        name.setText("");
        // An empty name gives a toast, and the dialog still ends selection mode.
        dialogClick(R.id.btn_file_rename_dialog_ok);
        assertEquals("Did not enter a name!", toast());
        settle();
        assertFalse(act.isSelecting);
        assertEquals(View.INVISIBLE, act.actionsLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.counterLayout.getVisibility());
        row("a.txt").performLongClick();
        click(R.id.btn_file_manager_action_rename);
        name = dialog().findViewById(R.id.edit_txt_file_name);
        // Renaming to an existing name is refused and a.txt keeps its name.
        name.setText("b.txt");
        dialogClick(R.id.btn_file_rename_dialog_ok);
        assertEquals("There is a file or folder with same name exists at this location!", toast());
        settle();
        assertTrue(new File(src, "a.txt").exists());
        assertFalse(act.isSelecting);
        assertEquals(View.INVISIBLE, act.actionsLayout.getVisibility());
        row("a.txt").performLongClick();
        click(R.id.btn_file_manager_action_rename);
        ((EditText) dialog().findViewById(R.id.edit_txt_file_name)).setText("renamed.txt");
        // A free name renames the file on disk, and the refreshed listing shows it with the
        // counter back at 0.
        dialogClick(R.id.btn_file_rename_dialog_ok);
        settle();
        assertFalse(new File(src, "a.txt").exists());
        assertTrue(new File(src, "renamed.txt").exists());
        assertTrue(names().contains("renamed.txt"));
        assertEquals("0", act.counterText.getText().toString());
    }

    @Test
    public void shareSendsEverySelectedFile() {
        open("src");
        row("a.txt").performLongClick();
        // Two plain files keep Share enabled.
        row("b.txt").performClick();
        assertTrue(act.shareButton.isEnabled());
        click(R.id.btn_file_manager_action_share);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("com.TelriBex.FileOpsPro.provider", streams.get(0).getAuthority());
        assertTrue(streams.get(1).getPath().endsWith("/src/b.txt"));
    }

    @Test
    public void detailsOfAFileAndOfAFolder() {
        open("src");
        row("a.txt").performLongClick();
        // For one file the dialog shows its name and size and hides the contents row.
        click(R.id.btn_file_manager_action_details);
        Dialog d = dialog();
        assertEquals("Single selection", ((TextView) d.findViewById(R.id.txt_file_manager_details_title)).getText());
        assertEquals("Name: a.txt", ((TextView) d.findViewById(R.id.txt_file_manager_details_name)).getText());
        assertEquals("Size: 0.50 Kb", ((TextView) d.findViewById(R.id.txt_file_manager_details_size)).getText());
        assertEquals(View.GONE, d.findViewById(R.id.txt_file_manager_details_selected).getVisibility());
        dialogClick(R.id.btn_file_manager_details_ok);
        // Cancel clears the selection before the folder is selected on its own.
        click(R.id.btn_file_manager_counter_cancel);
        settle();
        row("d").performLongClick();
        click(R.id.btn_file_manager_action_details);
        TextView count = dialog().findViewById(R.id.txt_file_manager_details_selected);
        // The contents of a folder are counted off the main thread, so the loop polls for at most
        // about five seconds, in 5 ms steps, until the text appears.
        for (int i = 0; i < 1000 && !count.getText().toString().startsWith("Contains"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // d holds only c.txt (30 B), which gives 1 file, 0 folders and 0.03 Kb.
        assertEquals("Contains: 1 file(s), 0 folder(s)", count.getText().toString());
        assertEquals("Size: 0.03 Kb", ((TextView) dialog().findViewById(R.id.txt_file_manager_details_size)).getText());
    }

    @Test
    public void openAsTextStartsTheEditorWithinItsSizeLimit() throws IOException {
        // 307201 B is one byte over 300 × 1024, just past the 300.00 Kb limit for the text editor.
        write(new File(src, "big.txt"), 307201);
        open("src");
        row("a.txt").performLongClick();
        click(R.id.btn_file_manager_action_open_as);
        dialogClick(R.id.btn_open_as_text);
        Intent editor = shadowOf(act).getNextStartedActivity();
        assertEquals(FileIOTextEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the absolute path in the FilePath extra, not a URI.
        assertEquals(new File(src, "a.txt").getAbsolutePath(), editor.getStringExtra("FilePath"));
        click(R.id.btn_file_manager_counter_cancel);
        settle();
        row("big.txt").performLongClick();
        click(R.id.btn_file_manager_action_open_as);
        dialogClick(R.id.btn_open_as_text);
        // The oversized file gets a toast and no activity is started.
        assertEquals("Maximum file size for TXT files is 300.00 Kb", toast());
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        // Calling showOpenAsDialog directly opens the dialog for a file without selecting it
        // first.
        act.showOpenAsDialog(new ExtendedFile(new File(src, "b.txt").getAbsolutePath()));
        dialogClick(R.id.btn_open_as_image);
        Intent viewer = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("Image Viewer", viewer.getStringExtra(Intent.EXTRA_TITLE));
    }

    // Picks the create menu item, types the name, confirms, and waits for the listing that
    // follows.
    private void create(int menuItem, String name) {
        shadowOf(act).clickMenuItem(menuItem);
        ((EditText) dialog().findViewById(R.id.edit_txt_file_manager_enter_name)).setText(name);
        dialogClick(R.id.btn_file_manager_create_dialog_ok);
        settle();
    }

    @Test
    public void createFileChecksTheNameAndClashes() {
        open("src");
        shadowOf(act).clickMenuItem(R.id.file_manager_menu_create_file);
        assertEquals("Create new file", ((TextView) dialog().findViewById(R.id.txt_file_manager_title)).getText());
        // Cancel closes the dialog without creating anything.
        dialogClick(R.id.btn_file_manager_create_dialog_cancel);
        create(R.id.file_manager_menu_create_file, "");
        assertEquals("Did not enter a name!", toast());
        create(R.id.file_manager_menu_create_file, "new.txt");
        assertTrue(new File(src, "new.txt").isFile());
        assertTrue(names().contains("new.txt"));
        // Creating the same name a second time is refused with a toast.
        create(R.id.file_manager_menu_create_file, "new.txt");
        assertEquals("There is a file / folder with same name exists at this location!", toast());
    }

    @Test
    public void createFolderChecksTheNameAndClashes() {
        open("src");
        create(R.id.file_manager_menu_create_folder, "");
        assertEquals("Did not enter a folder name!", toast());
        create(R.id.file_manager_menu_create_folder, "made");
        assertTrue(new File(src, "made").isDirectory());
        assertTrue(names().contains("made"));
        // An existing folder name is refused just like a file name.
        create(R.id.file_manager_menu_create_folder, "d");
        assertEquals("There is a file / folder with same name exists at this location!", toast());
    }

    @Test
    public void sortBySizeDescendingReordersAndIsRemembered() {
        open("src");
        shadowOf(act).clickMenuItem(R.id.btn_sort_file_manager);
        shadowOf(Looper.getMainLooper()).idle();
        // The sorter is a dialog fragment found by its tag once the looper has run the fragment
        // transaction.
        DialogFragment sorter = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("FileIOSorterDialog");
        View view = sorter.getView();
        ((RadioGroup) view.findViewById(R.id.rg_sorter)).check(R.id.rb_size);
        // Descending by size gives b.txt (2000 B), then a.txt (512 B), then d, so folders are no
        // longer first.
        view.findViewById(R.id.btn_dialog_sorter_descending).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b.txt", "a.txt", "d"), names());
        assertEquals("b.txt", ((TextView) row(0).findViewById(R.id.txtFileName)).getText());
        // The next listing keeps the chosen order.
        act.onBackPressed();
        settle();
        row("src").performClick();
        settle();
        assertEquals(Arrays.asList("b.txt", "a.txt", "d"), names());
    }

    @Test
    public void aRunningTaskAsksBeforeLeavingAndCanBeTerminated() {
        open("src");
        // Setting the flag by hand makes the screen act as if a file task were running, without
        // starting one.
        act.isProcessing = true;
        act.onBackPressed();
        // Cancel in the dialog keeps the task flag and the current folder.
        dialogClick(R.id.btn_file_manager_cancel_processing_cancel);
        assertTrue(act.isProcessing);
        assertEquals(src.getAbsolutePath(), act.currentDir.getAbsolutePath());
        // A crumb tap asks too.
        act.breadcrumbLayout.getChildAt(1).performClick();
        // Terminate clears the flag and shows a toast, but the crumb tap does not navigate: three
        // crumbs remain.
        dialogClick(R.id.btn_file_manager_cancel_processing_terminate);
        assertFalse(act.isProcessing);
        assertEquals("Process is being terminated", toast());
        assertEquals(3, act.breadcrumbLayout.getChildCount());
    }

    // A pending copy survives going home, the roots list refuses it, and the paste bar's
    // Cancel drops it.
    @Test
    public void pasteOnTheRootsListIsRefused() {
        open("src");
        row("a.txt").performLongClick();
        click(R.id.btn_file_manager_action_copy_paste);
        // Going home keeps the pending copy, so the paste bar and the one selected file remain.
        click(R.id.file_manager_breadcrumb_home);
        assertEquals(View.VISIBLE, act.pasteLayout.getVisibility());
        assertEquals(1, act.selectedFiles.size());
        click(R.id.btn_file_manager_paste);
        assertEquals("Can't paste file(s) at this location", toast());
        // The paste bar's Cancel drops the selection and ends the copy mode.
        click(R.id.btn_file_manager_paste_cancel);
        assertEquals(View.INVISIBLE, act.pasteLayout.getVisibility());
        assertTrue(act.selectedFiles.isEmpty());
        assertFalse(act.isCopying);
    }
}
