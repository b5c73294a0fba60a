/*
 * Handles OK in the encrypt password dialog. An empty password or one shorter than five characters
 * gets a toast and leaves the dialog open. Otherwise it marks the activity as encrypting, starts
 * EncryptTask on a new thread and closes the dialog.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.model.FileItem;
import app.file.dialogs.CryptorButtonsTask;

public class EncryptOkClickListener implements View.OnClickListener {

    public final Dialog dialog;
    public final EditText passwordText;
    public final CryptorActivity activity;
    /**
     * Output folder for every file of this job, or null to write each output beside its source.
     */
    public final FileItem destFolder;

    @Override
    public void onClick(View view) {
        String password = this.passwordText.getText().toString();
        if (!password.equals("")) {
            // Length counts chars, so "abcd" is refused and "abcde" accepted.
            if (password.length() >= 5) {
                activity.mUIHandler.post(new CryptorButtonsTask(this.activity,
                        true, false));
                // Set before the thread starts so the task's first per-file check sees true.
                this.activity.isEncrypting = true;
               new Thread(new EncryptTask(EncryptOkClickListener.this, password)).start();
               this.dialog.dismiss();
            } else {
                CryptorActivity.postToast(this.activity, this.activity, "Password must be at least 5 characters.");
            }
        } else {
            CryptorActivity.postToast(this.activity, this.activity,
                    "Please Enter a Password");
        }
    }

    public EncryptOkClickListener(CryptorActivity activity, EditText etPassword, FileItem destFolder, Dialog dialog) {
        this.activity = activity;
        this.passwordText = etPassword;
        this.destFolder = destFolder;
        this.dialog = dialog;
    }
}
