/*
 * Drives the storage-access-framework cryptor screen under Robolectric: each test writes real
 * files in a temporary folder, wraps them as document-tree FileItems the way the pickers would,
 * feeds them to CryptorActivity, taps a button, answers the password dialog and waits until the
 * worker's encrypting or decrypting flag drops. The password, dialog and file helpers come from
 * CryptorFileIOActivityTest, so both cryptor screens are exercised the same way, and one test
 * checks that their outputs decrypt across the two. GatedDoc holds the worker on its first file so
 * that taps, back presses and new selections can be tried mid-run.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.BAD_LINE;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.PASS;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.WRONG;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.confirmCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.declineCancel;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.encryptForWrongPassword;
import static com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest.enterPassword;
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

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivityTest;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.model.FileItem;
import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.ForwardingDocumentFile;
import app.util.StorageHelpers;
import testsupport.DocumentTrees;

@RunWith(RobolectricTestRunner.class)
public class CryptorActivityTest {
    /**
     * Each test gets a fresh, empty root, so output names such as encrypted_a never clash with an
     * earlier test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the temp folder through the documents-provider stand-in. */
    @Before
    public void serve() {
        // Serving happens before each test body because folder() resolves ids and tree URIs
        // through FileTreeProvider for files under this root.
        DocumentTrees.serve(tmp.getRoot());
    }

    /** A folder item as the folder picker hands it on. */
    public static FileItem folder(File dir) {
        // The tree URI lets DocumentFile.fromTreeUri list the folder's children; the parent
        // argument is null because a picked folder has no parent item.
        String id = FileTreeProvider.idFor(dir);
        Uri tree = DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, id);
        return new FileItem(id, DocumentsContract.Document.MIME_TYPE_DIR, dir.getName(), "0", "0", tree, null,
                DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree));
    }

    /** File items of one folder as the file picker hands them on. */
    public static ArrayList<FileItem> items(FileItem parent, String... names) {
        ArrayList<FileItem> list = new ArrayList<>();
        // DocumentFile.findFile returns null for a name that is not in the folder, and item() then
        // fails on doc.getUri(), so every name passed here must exist already.
        for (String name : names) list.add(item(parent, parent.documentFile.findFile(name)));
        return list;
    }

    public static FileItem item(FileItem parent, DocumentFile doc) {
        // The id is the last path segment of the document URI and the size is read from the
        // document itself. For a GatedDoc both calls run on the main thread here, so hold() lets
        // them through.
        return new FileItem(doc.getUri().getLastPathSegment(), "application/octet-stream", doc.getName(),
                String.valueOf(doc.length()), "0", doc.getUri(), parent, doc);
    }

    /** A document the worker thread has to wait for until the gate opens. */
    public static class GatedDoc extends ForwardingDocumentFile {
        /**
         * A latch of one opens for good after a single countDown, so the worker stalls at most
         * once for each GatedDoc.
         */
        public final CountDownLatch gate = new CountDownLatch(1);

        public GatedDoc(DocumentFile doc) {
            super(doc);
        }

        private void hold() {
            // Only threads other than the main looper wait. The test thread builds the item and
            // the activity binds it without stalling, and the worker blocks on whichever of getUri
            // or length it calls first.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Wrapped in an unchecked exception because the overridden DocumentFile
                    // methods cannot throw InterruptedException.
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public Uri getUri() {
            hold();
            return super.getUri();
        }

        @Override
        public long length() {
            hold();
            return super.length();
        }
    }

    private static CryptorActivity start(int algorithm) {
        // commit() writes synchronously, so the algorithm is stored before setup() reads it. The
        // result lines show 0 as AES 256-Bit and 1 as AES 128-Bit.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putInt("Encryption_Algorithm", algorithm).commit();
        // setup() takes the activity through create, start and resume, so its views and buttons
        // can be found straight away.
        return Robolectric.buildActivity(CryptorActivity.class).setup().get();
    }

    private static void run(CryptorActivity act, int button, String pass) throws InterruptedException {
        // The click opens the password dialog. enterPassword answers it, and waitWhile returns
        // once neither job flag is set, which means every file has been handled.
        act.findViewById(button).performClick();
        enterPassword(pass);
        waitWhile(() -> act.isEncrypting || act.isDecrypting);
    }

    private static String text(CryptorActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void encryptIntoFolderThenDecryptGivesBackTheBytes() throws Exception {
        File src = tmp.newFolder("src"), out = tmp.newFolder("out");
        File b = write(src, "b.txt", 1050);
        write(src, "a.bin", 0);
        CryptorActivity act = start(0);
        act.onFilesSelected(items(folder(src), "b.txt", "a.bin"));
        // The count label shows the number of selected items. a.bin comes first although it was
        // passed second, so the selection is sorted by name before it is shown.
        assertEquals("2", text(act, R.id.txt_file_count_crypto));
        assertEquals("a.bin", act.selectedFiles.get(0).name);
        act.onFolderSelected(folder(out), "out");
        assertEquals("out", text(act, R.id.txt_select_dest_folder_cryptor));

        // After a completed run the screen resets: destination cleared, button label back to
        // Encrypt, the other buttons re-enabled and the selection emptied.
        run(act, R.id.btnEncrypt, PASS);
        assertEquals(Arrays.asList("a.bin\nEncrypted successfully (AES 256-Bit)",
                "b.txt\nEncrypted successfully (AES 256-Bit)"), act.mFileResultList);
        // Both sizes are 32 bytes more than the input rounded up to the next full 16-byte block: 0
        // becomes 16 + 32 = 48, and 1050 becomes 1056 + 32 = 1088.
        assertEquals(48, new File(out, "encrypted_a.bin").length());
        assertEquals(1088, new File(out, "encrypted_b.txt").length());
        assertEquals("Select destination folder", text(act, R.id.txt_select_dest_folder_cryptor));
        assertNull(act.myDestinationFolder);
        assertEquals("Encrypt", text(act, R.id.btnEncrypt));
        assertTrue(act.btnSelectFiles.isEnabled() && act.btnDecrypt.isEnabled());
        assertTrue(act.selectedFiles.isEmpty());

        // No destination is chosen this time, so the decrypted files land beside their sources
        // with a decrypted_ prefix added to the encrypted name.
        act.onFilesSelected(items(folder(out), "encrypted_b.txt", "encrypted_a.bin"));
        run(act, R.id.btnDecrypt, PASS);
        assertEquals(Arrays.asList("encrypted_a.bin\nDecrypted successfully (AES 256-Bit)",
                "encrypted_b.txt\nDecrypted successfully (AES 256-Bit)"), act.mFileResultList);
        assertArrayEquals(read(b), read(new File(out, "decrypted_encrypted_b.txt")));
        // An empty input survives the round trip as an empty file.
        assertEquals(0, new File(out, "decrypted_encrypted_a.bin").length());
    }

    @Test
    public void filesEncryptedInOneModeDecryptInTheOther() throws Exception {
        File dir = tmp.getRoot();
        File a = write(dir, "a.txt", 300), b = write(dir, "b.txt", 20);
        // A file already named encrypted_a.txt makes the encryptor pick the numbered name
        // encrypted_0_a.txt and leave the 5-byte file alone. b.txt has no clash, so it keeps the
        // plain prefix.
        write(dir, "encrypted_a.txt", 5);
        CryptorActivity saf = start(1);
        saf.onFilesSelected(items(folder(dir), "a.txt", "b.txt"));
        run(saf, R.id.btnEncrypt, PASS);
        assertEquals("a.txt\nEncrypted successfully (AES 128-Bit)", saf.mFileResultList.get(0));
        assertEquals(5, new File(dir, "encrypted_a.txt").length());

        // The file-IO screen set to algorithm 1 decrypts what the document screen wrote, so both
        // share one format for each algorithm.
        CryptorFileIOActivity io = CryptorFileIOActivityTest.start(1);
        io.onFilesSelected(files(new File(dir, "encrypted_0_a.txt"), new File(dir, "encrypted_b.txt")));
        io.findViewById(R.id.btnDecrypt).performClick();
        enterPassword(PASS);
        waitWhile(() -> io.isDecrypting);
        assertArrayEquals(read(a), read(new File(dir, "decrypted_encrypted_0_a.txt")));
        assertArrayEquals(read(b), read(new File(dir, "decrypted_encrypted_b.txt")));

        // On the second run encrypted_a.txt and encrypted_0_a.txt are both taken, so a.txt becomes
        // encrypted_1_a.txt. Only encrypted_b.txt is taken for b, so it becomes encrypted_0_b.txt.
        io.onFilesSelected(files(a, b));
        io.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        waitWhile(() -> io.isEncrypting);
        CryptorActivity saf2 = start(1);
        saf2.onFilesSelected(items(folder(dir), "encrypted_1_a.txt", "encrypted_0_b.txt"));
        run(saf2, R.id.btnDecrypt, PASS);
        assertArrayEquals(read(a), read(new File(dir, "decrypted_encrypted_1_a.txt")));
        assertArrayEquals(read(b), read(new File(dir, "decrypted_encrypted_0_b.txt")));
    }

    @Test
    public void wrongPasswordOrCutFileGivesTheErrorLineAndNoOutput() throws Exception {
        File dir = tmp.getRoot();
        File plain = write(dir, "plain", 700), cut = new File(dir, "b.enc");
        // a.enc is written with a password other than PASS, while b.enc is valid except that its
        // last byte is dropped below. Both must end with the same error line and leave no
        // decrypted file behind.
        encryptForWrongPassword(plain, new File(dir, "a.enc"));
        StorageHelpers.encrypt256(PASS, plain, cut);
        byte[] bytes = read(cut);
        // Removing one byte leaves the ciphertext one byte short.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 1));

        CryptorActivity act = start(0);
        act.onFilesSelected(items(folder(dir), "a.enc", "b.enc"));
        run(act, R.id.btnDecrypt, WRONG);
        assertEquals(Arrays.asList("a.enc" + BAD_LINE, "b.enc" + BAD_LINE), act.mFileResultList);
        assertFalse(new File(dir, "decrypted_a.enc").exists());
        assertFalse(new File(dir, "decrypted_b.enc").exists());
    }

    @Test
    public void shortPasswordKeepsTheDialogOpen() throws Exception {
        write(tmp.getRoot(), "a", 10);
        write(tmp.getRoot(), "b", 10);
        CryptorActivity act = start(0);
        act.onFilesSelected(items(folder(tmp.getRoot()), "a", "b"));
        act.findViewById(R.id.btnDecrypt).performClick();
        // Four characters is one below the five-character minimum, so the dialog must stay open
        // and no job may start.
        Dialog dialog = enterPassword("abcd");
        // Idling the main looper delivers the toast posted by the dialog's check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Password must be at least 5 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(act.isDecrypting);
        // Only a and b are in the folder, so nothing was written.
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void backDuringARunCancelsAfterTheCurrentFile() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a", 100);
        write(dir, "b", 100);
        FileItem parent = folder(dir);
        // The gated a is placed first, so the worker stalls on it before reaching b.
        GatedDoc gated = new GatedDoc(parent.documentFile.findFile("a"));
        ArrayList<FileItem> list = items(parent, "b");
        list.add(0, item(parent, gated));
        CryptorActivity act = start(0);
        act.onFilesSelected(list);
        act.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        // Running the main queue lets the start step lock the buttons and relabel Encrypt as
        // Cancel while the worker waits at the gate.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", text(act, R.id.btnEncrypt));
        assertFalse(act.btnDecrypt.isEnabled() || act.btnClear.isEnabled());

        // The first back press asks for confirmation. confirmCancel returns the dialog text and
        // accepts it, which sets cancellation and shows the toast.
        act.onBackPressed();
        assertEquals("Cryptor process is running!", confirmCancel());
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // Resetting the toast record proves that the second press below shows the toast again
        // instead of opening another dialog.
        ShadowToast.reset();
        act.onBackPressed();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        // Once the gate opens, the worker finishes a, sees the cancellation and never starts b.
        // waitWhile returns when the canceled flag clears at the end of the job.
        gated.gate.countDown();
        waitWhile(() -> act.canceled);
        assertEquals("Job was cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "encrypted_a").exists());
        assertFalse(new File(dir, "encrypted_b").exists());
        assertEquals(Arrays.asList("a\nEncrypted successfully (AES 256-Bit)"), act.mFileResultList);
        // With no job running, back closes the screen.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void theOtherButtonClearOrANewSelectionDuringARunLeaveTheJobAlone() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "a", 100);
        write(dir, "b", 100);
        FileItem parent = folder(dir);
        CryptorActivity act = start(0);
        // The loop runs the encrypt-first and decrypt-first orders on the same activity, and the
        // result list is replaced on each run.
        for (int[] buttons : new int[][]{{R.id.btnEncrypt, R.id.btnDecrypt}, {R.id.btnDecrypt, R.id.btnEncrypt}}) {
            GatedDoc gated = new GatedDoc(parent.documentFile.findFile("a"));
            ArrayList<FileItem> list = items(parent, "b");
            list.add(0, item(parent, gated));
            act.onFilesSelected(list);
            act.findViewById(buttons[0]).performClick();
            enterPassword(PASS);
            // Taps that come before the start step has locked the buttons.
            act.findViewById(buttons[1]).performClick();
            // Each of the three actions below shows the running-job prompt. declineCancel turns it
            // down, so the job continues with the original two files.
            assertEquals("Cryptor process is running!", declineCancel());
            act.findViewById(R.id.btnClear).performClick();
            assertEquals("Cryptor process is running!", declineCancel());
            act.onFilesSelected(items(parent, "b"));
            assertEquals("Cryptor process is running!", declineCancel());
            gated.gate.countDown();
            waitWhile(() -> act.isEncrypting || act.isDecrypting);
            // Both files were handled despite the taps and the new selection.
            assertEquals(2, act.mFileResultList.size());
        }
        // The plain files fail to decrypt; only the two encrypted outputs were added.
        assertEquals(Arrays.asList("a" + BAD_LINE, "b" + BAD_LINE), act.mFileResultList);
        assertEquals(4, dir.list().length);
    }

    @Test
    public void clearEmptiesSelectionCountAndLabel() throws Exception {
        write(tmp.getRoot(), "a", 1);
        write(tmp.getRoot(), "b", 1);
        CryptorActivity act = start(0);
        act.onFilesSelected(items(folder(tmp.getRoot()), "a", "b"));
        act.onFolderSelected(folder(tmp.getRoot()), "dest");
        act.findViewById(R.id.btnClear).performClick();
        assertTrue(act.selectedFiles.isEmpty());
        assertEquals("", text(act, R.id.txt_file_count_crypto));
        assertEquals("Select destination folder", text(act, R.id.txt_select_dest_folder_cryptor));
        assertNull(act.myDestinationFolder);
        assertEquals(View.VISIBLE, act.findViewById(R.id.list_bg_crypto).getVisibility());
    }

    @Test
    public void selectWithoutStorageAccessAsksAndReportsADenial() {
        CryptorActivity act = start(0);
        act.findViewById(R.id.btnSelectFilesCrypto).performClick();
        // A tap without storage access requests the permission with this code instead of opening
        // the picker.
        assertEquals(78231, shadowOf(act).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so the activity reports the denial in a toast.
        act.onRequestPermissionsResult(78231, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());
    }
}
