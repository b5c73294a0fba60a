package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;

public class CryptorEncryptDoneTask implements Runnable {
    public final CryptorActivity activity;
    public final boolean succeeded;

    public CryptorEncryptDoneTask(CryptorActivity activity, boolean succeeded) {
        this.activity = activity;
        this.succeeded = succeeded;
    }

    /**
     * Ends an encrypt job on either outcome. It clears all three state flags, re-enables the
     * inputs and the decrypt button, restores the encrypt label and empties the file list. Only
     * the cancel branch shows a toast and zeroes progressBar.
     */
    @Override
    public void run() {
        final int size;
        if (succeeded) {
            activity.destFolderText.setText(R.string.cryptor_label_select_dest_folder);
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.isCanceling = false;

            activity.selectFilesButton.setEnabled(true);
            activity.selectDestButton.setEnabled(true);
            activity.destFolderText.setEnabled(true);
            activity.clearButton.setEnabled(true);

            activity.encryptButton.setText(R.string.crypto_button_encrypt);
            activity.decryptButton.setEnabled(true);
            activity.currentFileText.setVisibility(View.INVISIBLE);
            activity.processingGifView.setVisibility(View.INVISIBLE);

            activity.currentFileText.setText("");
            activity.listBackground.setVisibility(View.VISIBLE);
            activity.processedCount = 0;

            // The count is read before clear(), so fileAdapter.a.c receives 0 and the old size.
            size = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            activity.fileAdapter.a.c(0, size);
        } else {
            activity.showToast("Job was cancelled");
            activity.destFolderText.setText(R.string.cryptor_label_select_dest_folder);
            activity.isEncrypting = false;
            activity.isDecrypting = false;
            activity.isCanceling = false;

            activity.selectFilesButton.setEnabled(true);
            activity.selectDestButton.setEnabled(true);
            activity.destFolderText.setEnabled(true);
            activity.clearButton.setEnabled(true);

            activity.encryptButton.setText(R.string.crypto_button_encrypt);
            activity.decryptButton.setEnabled(true);
            activity.currentFileText.setVisibility(View.INVISIBLE);
            activity.processingGifView.setVisibility(View.INVISIBLE);

            activity.currentFileText.setText("");
            activity.progressBar.setProgress(0);
            activity.listBackground.setVisibility(View.VISIBLE);
            activity.processedCount = 0;

            size = activity.selectedFiles.size();
            activity.selectedFiles.clear();
            activity.fileAdapter.a.c(0, size);
        }
        // showResults runs after both branches, once the state above is reset.
        CryptorActivity.showResults(activity);
    }
}
