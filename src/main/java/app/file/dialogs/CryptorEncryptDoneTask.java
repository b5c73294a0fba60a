/*
 * Returns the cryptor screen to idle after an encrypt job, as a Runnable that takes a flag saying
 * whether the job succeeded. It resets the activity's shared fields (destination folder,
 * processedFilesCount, selectedFiles and the state flags) and undoes what CryptorButtonsTask
 * disabled, relabelled or showed. It then calls CryptorActivity.showResults. Because it changes
 * views, it has to run on the UI thread.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;

public class CryptorEncryptDoneTask implements Runnable {
    /**
     * The activity's public widgets and fields are written directly, with no copy held here.
     */
    public final CryptorActivity activity;
    /**
     * true when the encrypt ran to the end and false when it was cancelled.
     */
    public final boolean succeeded;

    public CryptorEncryptDoneTask(CryptorActivity activity, boolean succeeded) {
        this.activity = activity;
        this.succeeded = succeeded;
    }

    /**
     * Ends an encrypt job on either outcome. It clears all three state flags, re-enables the
     * inputs and the decrypt button, restores the encrypt label and empties the file list. Only
     * the cancel branch shows a toast and zeroes pgbProgressBar.
     */
    @Override
    public void run() {
        // size is assigned exactly once in each branch, which is why it can be declared final
        // before the if.
        final int size;
        if (succeeded) {
            activity.txtCryptorDestinationFolder.setText(R.string.cryptor_label_select_dest_folder);
            // Clears the chosen folder to match the label above, which is reset to the select
            // prompt.
            activity.myDestinationFolder = null;
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.canceled = false;

            activity.btnSelectFiles.setEnabled(true);
            activity.btnSelectDestFolder.setEnabled(true);
            activity.txtCryptorDestinationFolder.setEnabled(true);
            activity.btnClear.setEnabled(true);

            // Restores the label that CryptorButtonsTask replaced with the cancel text;
            // btnEncrypt's enabled state is not changed here.
            activity.btnEncrypt.setText(R.string.crypto_button_encrypt);
            activity.btnDecrypt.setEnabled(true);
            activity.txtCurrentFile.setVisibility(View.INVISIBLE);
            activity.imgProcessingGif.setVisibility(View.INVISIBLE);

            activity.txtCurrentFile.setText("");
            // The list background is shown again because the file list is emptied below.
            activity.mListBackground.setVisibility(View.VISIBLE);
            activity.processedFilesCount = 0;

            // The count is read before clear(), so the adapter is told the old size.
            size = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            // Removes every row from position 0, e.g. 3 files notify rows 0 to 2; with an empty
            // list the range has length 0.
            activity.mFileDialogListAdapter.notifyItemRangeRemoved(0, size);
        } else {
            activity.showToast("Job was cancelled");
            activity.txtCryptorDestinationFolder.setText(R.string.cryptor_label_select_dest_folder);
            activity.myDestinationFolder = null;
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.canceled = false;

            activity.btnSelectFiles.setEnabled(true);
            activity.btnSelectDestFolder.setEnabled(true);
            activity.txtCryptorDestinationFolder.setEnabled(true);
            activity.btnClear.setEnabled(true);

            activity.btnEncrypt.setText(R.string.crypto_button_encrypt);
            activity.btnDecrypt.setEnabled(true);
            activity.txtCurrentFile.setVisibility(View.INVISIBLE);
            activity.imgProcessingGif.setVisibility(View.INVISIBLE);

            activity.txtCurrentFile.setText("");
            activity.pgbProgressBar.setProgress(0);
            activity.mListBackground.setVisibility(View.VISIBLE);
            activity.processedFilesCount = 0;

            // As in the success branch, the count must be taken before clear() or the adapter
            // would be told 0 rows.
            size = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            activity.mFileDialogListAdapter.notifyItemRangeRemoved(0, size);
        }
        // Runs after either branch, once the list is empty and the state flags are cleared.
        CryptorActivity.showResults(activity);
    }
}
