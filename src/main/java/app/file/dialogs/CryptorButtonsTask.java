/*
 * Puts the cryptor screen into its busy state when run: it disables the file, folder and clear
 * inputs, leaves enabled only the button of the running job, shows the current-file text and
 * processing animation, and relabels that button with the cancel text.
 */
package app.file.dialogs;

import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;

public class CryptorButtonsTask implements Runnable {
    public final CryptorActivity activity;
    public final boolean encryptActive;
    public final boolean decryptActive;

    public CryptorButtonsTask(CryptorActivity activity, boolean encryptActive, boolean decryptActive) {
        this.activity = activity;
        this.encryptActive = encryptActive;
        this.decryptActive = decryptActive;
    }

    @Override
    public void run() {
        activity.btnSelectFiles.setEnabled(false);
        activity.btnSelectDestFolder.setEnabled(false);
        activity.txtCryptorDestinationFolder.setEnabled(false);
        activity.btnClear.setEnabled(false);

        // Each button's enabled state follows its flag, so passing false for both leaves neither
        // button usable while the job runs.
        activity.btnEncrypt.setEnabled(encryptActive);
        activity.btnDecrypt.setEnabled(decryptActive);

        if (encryptActive) {
            activity.btnEncrypt.setText(R.string.crypto_button_cancel);
        }

        if (decryptActive) {
            activity.btnDecrypt.setText(R.string.crypto_button_cancel);
        }
        activity.txtCurrentFile.setVisibility(View.VISIBLE);
        activity.imgProcessingGif.setVisibility(View.VISIBLE);
    }
}
