/*
 * Drives CryptorFileIOActivity under Robolectric the way a user would: preferences pick the key
 * size, and files and a destination go straight to the selection callbacks. Buttons are clicked,
 * and the password and running dialogs are answered through ShadowDialog. The worker runs on its
 * own thread, so each test waits on the activity's flags while draining the main looper. GatedFile
 * holds that thread on its first file, which lets tests tap and press back during a run. Expected
 * sizes follow the 32-byte header plus the PKCS5-padded ciphertext.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.R;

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
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.crypto.BadPaddingException;

import app.fileio.file.ExtendedFile;
import app.util.StorageHelpers;

@RunWith(RobolectricTestRunner.class)
public class CryptorFileIOActivityTest {
    public static final String PASS = "secret-1";
    public static final String WRONG = "secret-2";
    public static final String BAD_LINE = "\nError: Incorrect password or encrypted file is altered";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The preference is committed synchronously before the activity is built, so onCreate already
     * sees it; in these tests 0 gives AES 256-bit and 1 gives AES 128-bit.
     */
    public static CryptorFileIOActivity start(int algorithm) {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putInt("Encryption_Algorithm", algorithm).commit();
        return Robolectric.buildActivity(CryptorFileIOActivity.class).setup().get();
    }

    public static File write(File dir, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the contents fixed for a given size, so runs are repeatable.
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static ArrayList<ExtendedFile> files(File... files) {
        ArrayList<ExtendedFile> list = new ArrayList<>();
        // Order is kept as given; any sorting seen in the tests is done by the activity.
        for (File f : files) list.add(new ExtendedFile(f.getPath()));
        return list;
    }

    /** Types into the open password dialog and presses OK. */
    public static Dialog enterPassword(String pass) {
        // Relies on the password dialog being the most recent one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_crypto_pass)).setText(pass);
        dialog.findViewById(R.id.btn_crypto_dialog_ok).performClick();
        return dialog;
    }

    /** Answers Yes in the open "process is running" dialog. */
    public static String confirmCancel() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_process_running_dialog)).getText().toString();
        dialog.findViewById(R.id.btn_process_running_dialog_yes).performClick();
        return title;
    }

    /** Answers No in the open "process is running" dialog. */
    public static String declineCancel() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_process_running_dialog)).getText().toString();
        dialog.findViewById(R.id.btn_process_running_dialog_no).performClick();
        return title;
    }

    /** Runs the main looper until the worker's finish step has cleared the flag. */
    public static void waitWhile(BooleanSupplier busy) throws InterruptedException {
        // The worker posts its finish step to the main looper, so idling is what lets the flag
        // clear; the 60-second deadline fails a stuck job instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (busy.getAsBoolean()) {
            assertTrue("job did not finish", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more drain runs anything queued after the flag was cleared.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Encrypts with the app's AES-256 routine, anew until WRONG fails on it (CBC lets about 1 salt in 256 pass). */
    public static void encryptForWrongPassword(File plain, File target) throws Exception {
        File probe = new File(target.getPath() + ".probe");
        // Each pass draws a new salt and IV, so retrying changes whether WRONG happens to produce
        // valid padding; any other exception propagates out of the loop.
        while (true) {
            StorageHelpers.encrypt256(PASS, plain, target);
            try {
                StorageHelpers.decrypt256(WRONG, target, probe);
            } catch (BadPaddingException e) {
                probe.delete();
                return;
            }
        }
    }

    /** A file the worker thread has to wait for until the gate opens. */
    public static class GatedFile extends ExtendedFile {
        public final CountDownLatch gate = new CountDownLatch(1);

        public GatedFile(File file) {
            super(file.getPath());
        }

        /**
         * Only threads other than the main one wait, so the activity's main-thread calls to
         * getName and length return at once, while the worker blocks on them until the gate is
         * counted down.
         */
        private void hold() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public String getName() {
            hold();
            return super.getName();
        }

        @Override
        public long length() {
            hold();
            return super.length();
        }
    }

    private static String text(CryptorFileIOActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void encryptIntoFolderThenDecryptGivesBackTheBytes() throws Exception {
        File src = tmp.newFolder("src"), out = tmp.newFolder("out");
        File b = write(src, "b.txt", 1050), a = write(src, "a.bin", 0);
        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(files(b, a));
        assertEquals("2", text(act, R.id.txt_file_count_crypto));
        // The activity reorders the selection: a.bin, passed second, comes first, and the results
        // follow that order.
        assertEquals("a.bin", act.selectedFiles.get(0).getName());
        act.onPathChosen(new ExtendedFile(out.getPath()), "out");
        assertEquals("out", text(act, R.id.txt_select_dest_folder_cryptor));

        act.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        waitWhile(() -> act.isEncrypting);
        assertEquals(Arrays.asList("a.bin\nEncrypted successfully (AES 256-Bit)",
                "b.txt\nEncrypted successfully (AES 256-Bit)"), act.resultLines);
        // 0 plain bytes give 32 + 16 = 48, one full padding block; 1050 give 32 + 1056 = 1088.
        assertEquals(48, new File(out, "encrypted_a.bin").length());
        assertEquals(1088, new File(out, "encrypted_b.txt").length());
        // A finished run resets the destination label, destFolder and the Encrypt label,
        // re-enables the buttons and empties the selection.
        assertEquals("Select destination folder", text(act, R.id.txt_select_dest_folder_cryptor));
        assertNull(act.destFolder);
        assertEquals("Encrypt", text(act, R.id.btnEncrypt));
        assertTrue(act.btnSelectFiles.isEnabled() && act.btnDecrypt.isEnabled());
        assertTrue(act.selectedFiles.isEmpty());

        act.onFilesSelected(files(new File(out, "encrypted_b.txt"), new File(out, "encrypted_a.bin")));
        act.findViewById(R.id.btnDecrypt).performClick();
        enterPassword(PASS);
        waitWhile(() -> act.isDecrypting);
        assertEquals(Arrays.asList("encrypted_a.bin\nDecrypted successfully (AES 256-Bit)",
                "encrypted_b.txt\nDecrypted successfully (AES 256-Bit)"), act.resultLines);
        // Decryption prefixes decrypted_ to the encrypted name; with no destination chosen this
        // time, the output lands beside its source in out.
        assertArrayEquals(read(b), read(new File(out, "decrypted_encrypted_b.txt")));
        assertEquals(0, new File(out, "decrypted_encrypted_a.bin").length());
    }

    @Test
    public void aes128WritesBesideTheSourceUnderTheNextFreeName() throws Exception {
        File dir = tmp.getRoot();
        File a = write(dir, "a.txt", 300), b = write(dir, "b.txt", 20);
        // An existing encrypted_a.txt takes the default name, so the run must pick another and
        // leave this 5-byte file as it is.
        write(dir, "encrypted_a.txt", 5);
        // Preference 1 selects the 128-bit key; no destination is set, so outputs land beside the
        // sources.
        CryptorFileIOActivity act = start(1);
        act.onFilesSelected(files(a, b));
        act.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        waitWhile(() -> act.isEncrypting);
        assertEquals(Arrays.asList("a.txt\nEncrypted successfully (AES 128-Bit)",
                "b.txt\nEncrypted successfully (AES 128-Bit)"), act.resultLines);
        assertEquals(5, new File(dir, "encrypted_a.txt").length());
        // 300 plain bytes pad to 304 and 20 pad to 32, each after the 32-byte header; the taken
        // name moves a's output to encrypted_0_a.txt.
        assertEquals(32 + 304, new File(dir, "encrypted_0_a.txt").length());
        assertEquals(32 + 32, new File(dir, "encrypted_b.txt").length());
    }

    @Test
    public void wrongPasswordOrCutFileGivesTheErrorLineAndNoOutput() throws Exception {
        File dir = tmp.getRoot();
        File plain = write(dir, "plain", 700);
        File enc = new File(dir, "a.enc"), cut = new File(dir, "b.enc");
        // a.enc is made so that WRONG is sure to fail its padding check.
        encryptForWrongPassword(plain, enc);
        StorageHelpers.encrypt256(PASS, plain, cut);
        byte[] bytes = read(cut);
        // Dropping the last byte leaves a ciphertext whose length is not a multiple of 16, so it
        // fails for any password.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 1));

        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(files(enc, cut));
        act.findViewById(R.id.btnDecrypt).performClick();
        enterPassword(WRONG);
        waitWhile(() -> act.isDecrypting);
        assertEquals(Arrays.asList("a.enc" + BAD_LINE, "b.enc" + BAD_LINE), act.resultLines);
        // Neither failure leaves a decrypted_ file behind.
        assertFalse(new File(dir, "decrypted_a.enc").exists());
        assertFalse(new File(dir, "decrypted_b.enc").exists());
    }

    @Test
    public void passwordDialogRefusesEmptyAndShortPasswords() throws Exception {
        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(files(write(tmp.getRoot(), "a", 10), write(tmp.getRoot(), "b", 10)));
        act.findViewById(R.id.btnEncrypt).performClick();
        // Four characters are refused with a toast, the dialog stays open and no job starts.
        Dialog dialog = enterPassword("abcd");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Password must be at least 5 characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(act.isEncrypting);
        enterPassword("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Enter a Password", ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_crypto_pass_dialog_show_pass)).setChecked(true);
        assertTrue(((EditText) dialog.findViewById(R.id.txt_crypto_pass)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        // Only the two source files remain, so no refused attempt wrote anything.
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void backDuringARunCancelsAfterTheCurrentFile() throws Exception {
        File dir = tmp.getRoot();
        // a comes first in the list and is gated, so the worker stays on it until the test opens
        // the gate.
        GatedFile a = new GatedFile(write(dir, "a", 100));
        ArrayList<ExtendedFile> list = files(write(dir, "b", 100));
        list.add(0, a);
        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(list);
        act.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        shadowOf(Looper.getMainLooper()).idle();
        // While a job runs, the encrypt button reads Cancel, and Decrypt and Clear are disabled.
        assertEquals("Cancel", text(act, R.id.btnEncrypt));
        assertFalse(act.btnDecrypt.isEnabled() || act.btnClear.isEnabled());

        act.onBackPressed();
        assertEquals("Cryptor process is running!", confirmCancel());
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A second back press while the cancel is pending shows the same toast again.
        act.onBackPressed();
        assertEquals("Job is being canceled", ShadowToast.getTextOfLatestToast());
        a.gate.countDown();
        // The current file finishes before the cancel takes effect, so a's output exists and b is
        // never started.
        waitWhile(() -> act.isCanceled);
        assertEquals("Job was cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "encrypted_a").exists());
        assertFalse(new File(dir, "encrypted_b").exists());
        assertEquals(Arrays.asList("a\nEncrypted successfully (AES 256-Bit)"), act.resultLines);
        // With no job left, back closes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void decryptClearOrANewSelectionDuringARunLeaveTheJobAlone() throws Exception {
        File dir = tmp.getRoot();
        GatedFile a = new GatedFile(write(dir, "a", 100));
        ArrayList<ExtendedFile> list = files(write(dir, "b", 100));
        list.add(0, a);
        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(list);
        act.findViewById(R.id.btnEncrypt).performClick();
        enterPassword(PASS);
        // Taps that come before the start step has locked the buttons.
        act.findViewById(R.id.btnDecrypt).performClick();
        // Each tap opens the running dialog; answering No leaves the job going.
        assertEquals("Cryptor process is running!", declineCancel());
        act.findViewById(R.id.btnClear).performClick();
        assertEquals("Cryptor process is running!", declineCancel());
        // A new selection during a run asks the same question instead of replacing the list.
        act.onFilesSelected(files(write(dir, "c", 100)));
        assertEquals("Cryptor process is running!", declineCancel());
        a.gate.countDown();
        waitWhile(() -> act.isEncrypting);
        assertEquals(Arrays.asList("a\nEncrypted successfully (AES 256-Bit)",
                "b\nEncrypted successfully (AES 256-Bit)"), act.resultLines);
        // Five entries remain: a, b, c and the two encrypted outputs, so the declined actions
        // changed nothing.
        assertEquals(5, dir.list().length);
    }

    @Test
    public void clearEmptiesSelectionCountAndLabel() throws Exception {
        CryptorFileIOActivity act = start(0);
        act.onFilesSelected(files(write(tmp.getRoot(), "a", 1), write(tmp.getRoot(), "b", 1)));
        act.onPathChosen(new ExtendedFile(tmp.getRoot().getPath()), "dest");
        act.findViewById(R.id.btnClear).performClick();
        assertTrue(act.selectedFiles.isEmpty());
        assertEquals("", text(act, R.id.txt_file_count_crypto));
        assertEquals("Select destination folder", text(act, R.id.txt_select_dest_folder_cryptor));
        assertNull(act.destFolder);
        // The empty-list background becomes visible again once nothing is selected.
        assertEquals(View.VISIBLE, act.findViewById(R.id.list_bg_crypto).getVisibility());
    }

    @Test
    public void selectWithoutStorageAccessAsksAndReportsADenial() {
        CryptorFileIOActivity act = start(0);
        act.findViewById(R.id.btnSelectFilesCrypto).performClick();
        // Without a granted storage permission, the select button requests it with the activity's
        // request code 96857.
        assertEquals(96857, shadowOf(act).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, the denial the activity turns into a toast.
        act.onRequestPermissionsResult(96857, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());
    }
}
