/*
 * Puts the cryptor screen into its busy state: selection, destination and clear controls are
 * disabled, and the progress text and animation appear. The finish runnables undo these changes.
 */
package app.fileio.actions;

import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;
import com.TelriBex.FileOpsPro.R;

public class CryptorStartRunnable implements Runnable {
    private final CryptorFileIOActivity activity;
    private final boolean encrypting;
    private final boolean decrypting;
    public CryptorStartRunnable(CryptorFileIOActivity activity, boolean encrypting, boolean decrypting) {
        this.activity = activity;
        this.encrypting = encrypting;
        this.decrypting = decrypting;
    }

    @Override
    public void run() {
        activity.btnSelectFiles.setEnabled(false);
        activity.btnSelectDestFolder.setEnabled(false);
        activity.destFolderText.setEnabled(false);
        activity.btnClear.setEnabled(false);
        // Only the running operation's button stays enabled and is relabelled Cancel. For example,
        // encrypting=true and decrypting=false leaves btnEncrypt clickable as Cancel and disables
        // btnDecrypt.
        activity.btnEncrypt.setEnabled(encrypting);
        activity.btnDecrypt.setEnabled(decrypting);
        if(encrypting)
            activity.btnEncrypt.setText(R.string.crypto_button_cancel);
        if(decrypting)
            activity.btnDecrypt.setText(R.string.crypto_button_cancel);
        activity.currentFileText.setVisibility(View.VISIBLE);
        activity.processingGif.setVisibility(View.VISIBLE);
    }
}
