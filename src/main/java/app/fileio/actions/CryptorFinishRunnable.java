/*
 * Returns the cryptor screen to idle after an encryption job and must run on the thread that owns
 * its views. Both branches clear destFolder, every job flag and the selected files, re-enable the
 * selection controls and the decrypt button, and restore the encrypt label. The cancelled branch
 * also shows a toast and zeroes the progress bar. Both end with buildResultList.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;
import com.TelriBex.FileOpsPro.R;

public class CryptorFinishRunnable implements Runnable {
    private final CryptorFileIOActivity activity;
    private final boolean success;
    public CryptorFinishRunnable(CryptorFileIOActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        if(success) {
            activity.destFolderText.setText(R.string.cryptor_label_select_dest_folder);
            activity.destFolder = null;
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.isCanceled = false;
            activity.btnSelectFiles.setEnabled(true);
            activity.btnSelectDestFolder.setEnabled(true);
            activity.destFolderText.setEnabled(true);
            activity.btnClear.setEnabled(true);
            // Undoes the Cancel label that CryptorStartRunnable puts on this button while
            // encrypting.
            activity.btnEncrypt.setText(R.string.crypto_button_encrypt);
            activity.btnDecrypt.setEnabled(true);
            activity.currentFileText.setVisibility(View.INVISIBLE);
            activity.processingGif.setVisibility(View.INVISIBLE);
            activity.currentFileText.setText("");
            activity.listBackground.setVisibility(View.VISIBLE);
            activity.doneCount = 0;
            // The size is captured before clear so the removal range is correct; 4 files give
            // notifyItemRangeRemoved(0, 4).
            int fileCount = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            activity.fileListAdapter.notifyItemRangeRemoved(0, fileCount);
        }
        else {
            // A false success means cancellation, and only this branch resets progressBar to 0.
            activity.showToast("Job was cancelled");
            activity.destFolderText.setText(R.string.cryptor_label_select_dest_folder);
            activity.destFolder = null;
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.isCanceled = false;
            activity.btnSelectFiles.setEnabled(true);
            activity.btnSelectDestFolder.setEnabled(true);
            activity.destFolderText.setEnabled(true);
            activity.btnClear.setEnabled(true);
            activity.btnEncrypt.setText(R.string.crypto_button_encrypt);
            activity.btnDecrypt.setEnabled(true);
            activity.currentFileText.setVisibility(View.INVISIBLE);
            activity.processingGif.setVisibility(View.INVISIBLE);
            activity.currentFileText.setText("");
            activity.progressBar.setProgress(0);
            activity.listBackground.setVisibility(View.VISIBLE);
            activity.doneCount = 0;
            int fileCount = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            activity.fileListAdapter.notifyItemRangeRemoved(0, fileCount);
        }

        // Runs after both branches, once the selection has been emptied.
        CryptorFileIOActivity.buildResultList(activity);
    }
}
