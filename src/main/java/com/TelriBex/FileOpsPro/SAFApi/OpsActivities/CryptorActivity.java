/*
 * Lets the user encrypt or decrypt a batch of picked documents with a password. Files come from
 * DocFilePickerDialog and an optional output folder from FolderPickerDialog, each behind a
 * storage-permission check. The Encrypt or Decrypt button opens a password dialog whose OK
 * listener sets isEncrypting or isDecrypting and starts a worker thread. That worker reads this
 * activity's public fields (selectedFiles, algorithmIndex, contentResolver, the two flags), stores
 * one message per file name in errorMap, and posts progress back through the two handlers;
 * showResults turns errorMap into rows of the result list. While a job runs, back, clear, a new
 * selection and both buttons only offer cancellation, which clears the flags the worker polls.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.filemanager.adapter.FileDialogAdapter;
import app.filemanager.adapter.ResultItemAdapter;
import app.solraren.DocFilePickerDialog;
import app.solraren.FolderPickerDialog;
import app.solraren.SorterDialog;
import app.model.FileItem;
import app.file.dialogs.CryptorFilePermissionDismissListener;
import app.file.dialogs.CryptorFolderPermissionDismissListener;
import app.file.dialogs.CryptorFilePermissionListener;
import app.file.dialogs.CryptorFolderPermissionListener;
import app.file.dialogs.CryptorToastTask;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptorActivity
        extends AppCompatActivity
        implements DocFilePickerDialog.PickerCallback,
        FolderPickerDialog.OnFolderSelectedListener,
        FileDialogAdapter.DialogItemCallback {

    /**
     * Shows the selected files through mFileDialogListAdapter, then the result lines once
     * showResults swaps in mResultsAdapter.
     */
    public RecyclerView mRecyclerView;
    public FileDialogAdapter mFileDialogListAdapter;
    public ResultItemAdapter mResultsAdapter;
    /**
     * Both handlers are created in the constructor, so they post to the looper of the thread that
     * builds the activity, which for an Android activity is the main thread. Workers use
     * mUIHandler for progress and mHandler for the current-file label.
     */
    public Handler mUIHandler;
    public Handler mHandler;
    /**
     * Files finished in the current job, successes and failures alike. The worker thread
     * increments it and the progress updaters copy it into the bar; BtnClear_Click sets it back to
     * 0.
     */
    public int processedFilesCount;
    public TextView mSelectedFileCountTxt;
    public TextView txtCurrentFile;
    public TextView txtCryptorDestinationFolder;
    public Button btnEncrypt;
    public Button btnDecrypt;
    public Button btnClear;
    /**
     * Static so the worker tasks can hand it to FileCryptor without holding a Context; assigned in
     * onCreate.
     */
    public static ContentResolver contentResolver;
    public Button btnSelectFiles;
    public Button btnSelectDestFolder;
    /**
     * 0 selects the AES-256 routines and 1 the AES-128 routines in the worker tasks; read from
     * preferences in onCreate.
     */
    public int algorithmIndex;
    public String algorithmLabel;
    public SharedPreferences prefs;
    /**
     * Written on the UI thread by the dialogs and the cancel button, and polled by the worker
     * before each file, hence volatile. Clearing one stops the job after the file in progress.
     */
    public volatile boolean isEncrypting;
    public volatile boolean isDecrypting;
    /**
     * Set when the user confirms cancellation; onBackPressed then refuses to leave and repeats the
     * cancel toast instead.
     */
    public volatile boolean canceled;
    /**
     * Written by the worker for each file and read by the status updaters when their posts run on
     * the UI thread.
     */
    public FileItem fileBeingProcessed;
    /**
     * Null means outputs are written beside each source file. Its value is captured into the OK
     * listener when a dialog opens, so changing it later does not affect a running job.
     */
    public FileItem myDestinationFolder;
    public ProgressBar pgbProgressBar;
    public ArrayList<String> mFileResultList;
    /**
     * Replaced as a whole by onFilesSelected and read by index by the worker thread.
     */
    public ArrayList<FileItem> selectedFiles;
    public ImageView mListBackground;
    public ImageView imgProcessingGif;
    public String sortByOrder;
    /**
     * Maps file name to result message and is written by the worker. A LinkedHashMap keeps
     * processing order for showResults, and only the first message stored for a name is kept, so
     * files sharing a name share one row.
     */
    public Map<String, String> errorMap;

    public CryptorActivity() {
        this.errorMap = new LinkedHashMap<String, String>();
        this.mUIHandler = new Handler();
        this.mHandler = new Handler();
        this.processedFilesCount = 0;
        this.algorithmIndex = 0;
        this.sortByOrder = "";
        this.algorithmLabel = "";
        this.isEncrypting = false;
        this.isDecrypting = false;
        this.canceled = false;
        this.fileBeingProcessed = null;
        this.myDestinationFolder = null;
        // The read and write storage permissions that both selection buttons check and request.
        this.storagePermissions = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    /**
     * Theme and window flags are applied before super.onCreate and setContentView, because a theme
     * set after the views are inflated no longer styles them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.prefs = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        final int themeID = this.prefs.getInt("Theme_Num", 0);
        // Theme_Num values 0 to 3 pick a style; any other value leaves the theme declared for the
        // activity.
        if (themeID == 0) {
            this.setTheme(R.style.AppTheme);
        } else if (themeID == 1) {
            this.setTheme(R.style.PurpleLightTheme);
        } else if (themeID == 2) {
            this.setTheme(R.style.DarkTheme);
        } else if (themeID == 3) {
            this.setTheme(R.style.EleganceTheme);
        }
        final boolean fullscreen = this.prefs.getBoolean("Full_Screen", false);
        // Each branch adds one of the two opposing flags and clears the other, so the window ends
        // up in a single defined fullscreen state.
        if (fullscreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cryptor);
        final ActionBar actionBar = this.getSupportActionBar();
        // Throws NullPointerException at startup if the theme supplies no action bar, since the up
        // arrow is enabled on the next line.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.cryptor_activity_title);
        // Algorithm and sort order are read once here. sortByOrder is read again on each file
        // selection, so a settings change applies to the next pick.
        this.algorithmIndex = this.prefs.getInt("Encryption_Algorithm", 0);
        this.sortByOrder = this.prefs.getString("Sort_By_Order", "Name_Ascending");
        this.prefs.getString("File_Folder_Order", "Ascending");
        // Only indexes 0 and 1 get a label; any other value keeps the empty string set in the
        // constructor, and the success messages show that.
        if (this.algorithmIndex == 0) {
            this.algorithmLabel = "(AES 256-Bit)";
        } else if (this.algorithmIndex == 1) {
            this.algorithmLabel = "(AES 128-Bit)";
        }
        this.mListBackground = (ImageView) this.findViewById(R.id.list_bg_crypto);
        this.pgbProgressBar = (ProgressBar) this.findViewById(R.id.progressBarCrypto);
        this.selectedFiles = new ArrayList<FileItem>();
        this.mFileResultList = new ArrayList<String>();
        this.mResultsAdapter = new ResultItemAdapter(this, this.mFileResultList);
        (this.mRecyclerView = (RecyclerView) this.findViewById(R.id.listViewCrypto)).setLayoutManager(new LinearLayoutManager(this, 1, false));
        // mFileDialogListAdapter is still null at this point, so the list stays empty and the
        // background image shows until files are picked.
        this.mRecyclerView.setAdapter(this.mFileDialogListAdapter);
        this.btnSelectFiles = (Button) this.findViewById(R.id.btnSelectFilesCrypto);
        this.btnSelectDestFolder = (Button) this.findViewById(R.id.btn_select_dest_folder_cryptor);
        this.mSelectedFileCountTxt = (TextView) this.findViewById(R.id.txt_file_count_crypto);
        this.txtCurrentFile = (TextView) this.findViewById(R.id.txt_file_being_encrypted);
        this.txtCryptorDestinationFolder = (TextView) this.findViewById(R.id.txt_select_dest_folder_cryptor);
        this.btnEncrypt = (Button) this.findViewById(R.id.btnEncrypt);
        this.btnDecrypt = (Button) this.findViewById(R.id.btnDecrypt);
        this.btnClear = (Button) this.findViewById(R.id.btnClear);
        this.imgProcessingGif = (ImageView) this.findViewById(R.id.imageViewProcessingGif);
        // Glide plays the animated loader drawable in the processing image view.
        Glide.with(this).load(R.drawable.ajax_loader).into(this.imgProcessingGif);
        CryptorActivity.contentResolver = this.getContentResolver();
    }

    /**
     * Adds one row per errorMap entry in insertion order, passing AppHelpers.appendToList a
     * builder holding the file name, the stored message and the result list. When the result list
     * is non-empty, the background is hidden and the list switches from the selection adapter to
     * the results adapter; otherwise the screen is left as it is.
     */
    public static void showResults(final CryptorActivity cryptorActivity) {
        for (final Map.Entry<String, String> entry : cryptorActivity.errorMap.entrySet()) {
            final StringBuilder sb = new StringBuilder();
            sb.append(entry.getKey());
            AppHelpers.appendToList(sb, entry.getValue(), cryptorActivity.mFileResultList);
        }
        if (cryptorActivity.mFileResultList.size() > 0) {
            cryptorActivity.mListBackground.setVisibility(View.INVISIBLE);
            cryptorActivity.mRecyclerView.setAdapter(cryptorActivity.mResultsAdapter);
        }
    }

    /**
     * While either job is running the click offers cancellation instead of starting a second
     * job. A null destination makes the task write each output beside its source file.
     */
    public void BtnEncrypt_Click(final View view) {
        if (this.isEncrypting || this.isDecrypting) {
            this.showProcessRunningDialog();
        } else {
            this.showEncryptDialog(this.myDestinationFolder);
        }
    }

    /**
     * Same guard as BtnEncrypt_Click. The current destination, possibly null, is handed to the
     * decrypt dialog.
     */
    public void BtnDecrypt_Click(final View view) {
        if (this.isEncrypting || this.isDecrypting) {
            this.showProcessRunningDialog();
        } else {
            this.showDecryptDialog(this.myDestinationFolder);
        }
    }

    /**
     * Turns a per-file failure into the text shown after "Error:". IllegalBlockSizeException and
     * BadPaddingException both become a fixed wrong-password-or-altered-file text, and
     * NoSuchAlgorithmException becomes advice to switch to AES-128. Every other throwable,
     * including IOException, OutOfMemoryError and the key exceptions, returns its own
     * getMessage().
     */
    public static String errorMessage(final CryptorActivity cryptorActivity, final Throwable t) {
        Objects.requireNonNull(cryptorActivity);
        if (!(t instanceof IOException) && !(t instanceof OutOfMemoryError) && !(t instanceof InvalidAlgorithmParameterException) && !(t instanceof InvalidKeyException)) {
            if (t instanceof IllegalBlockSizeException) {
                return "Incorrect password or encrypted file is altered";
            }
            if (t instanceof InvalidKeySpecException) {
                return t.getMessage();
            }
            if (t instanceof NoSuchAlgorithmException) {
                return "FileOps AES algorithm might not be fully supported on this device. Try AES-128 from Settings.";
            }
            if (t instanceof NoSuchPaddingException || t instanceof IllegalArgumentException) {
                return t.getMessage();
            }
            if (t instanceof BadPaddingException) {
                return "Incorrect password or encrypted file is altered";
            }
            if (t instanceof RuntimeException) {
                return t.getMessage();
            }
            if (t instanceof InterruptedException) {
                return t.getMessage();
            }
            return t.getMessage();
        } else {
            return t.getMessage();
        }
    }

    /**
     * Offers to cancel the running job. Yes clears both job flags, which the worker checks before
     * each file, so the file in progress finishes and the rest are skipped. It also disables both
     * buttons and sets canceled so the back key keeps the user here. No only closes the dialog.
     */
    public final void showProcessRunningDialog() {
        final Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) dialog.findViewById(R.id.title_process_running_dialog)).setText("Cryptor process is running!");
        dialog.findViewById(R.id.btn_process_running_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CryptorActivity.this.isEncrypting = false;
                CryptorActivity.this.isDecrypting = false;
                CryptorActivity.this.btnDecrypt.setEnabled(false);
                CryptorActivity.this.btnEncrypt.setEnabled(false);
                CryptorActivity.this.canceled = true;
                CryptorActivity.this.showToast("Job is being canceled");
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_process_running_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * fileItem is the destination folder, or null for output beside each source, and it is fixed
     * into the OK listener now. Touching outside does not close the dialog; it closes only through
     * Cancel, which clears isDecrypting, or through a valid OK. With nothing selected, no dialog
     * opens and a snackbar asks for files.
     */
    public final void showDecryptDialog(final FileItem fileItem) {
        if (this.selectedFiles.size() > 0) {
            final Dialog dialog = new Dialog(this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_crypto_pass);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
            EditText et = (EditText) dialog.findViewById(R.id.txt_crypto_pass);
            ((CheckBox) dialog.findViewById(R.id.cb_crypto_pass_dialog_show_pass)).setOnCheckedChangeListener((b, isChecked) -> {
                et.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            });
            dialog.findViewById(R.id.btn_crypto_dialog_cancel).setOnClickListener(v -> {
                this.isDecrypting = false;
                    dialog.dismiss();
                });
            // DecryptOkClickListener validates the password, starts the worker and dismisses this
            // dialog itself.
            dialog.findViewById(R.id.btn_crypto_dialog_ok).setOnClickListener(new DecryptOkClickListener(this, et, fileItem, dialog));
           dialog.show();
         }else {
            this.isDecrypting = false;
            Snackbar.make(this.findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets worker threads show a toast by running CryptorToastTask on the UI thread.
     */
    public static void postToast(final CryptorActivity activity, final Context context, final String s) {
        activity.runOnUiThread(new CryptorToastTask(activity, context, s));
    }

    /**
     * Encrypt counterpart of showDecryptDialog, with the same layout and rules: Cancel clears
     * isEncrypting and OK goes to EncryptOkClickListener.
     */
    public final void showEncryptDialog(final FileItem fileItem) {
        if (this.selectedFiles.size() > 0) {
            final Dialog dialog = new Dialog(this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_crypto_pass);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setTitle(R.string.app_name);
            dialog.setCanceledOnTouchOutside(false);
            EditText et = (EditText) dialog.findViewById(R.id.txt_crypto_pass);
            ((CheckBox) dialog.findViewById(R.id.cb_crypto_pass_dialog_show_pass)).setOnCheckedChangeListener((b, isChecked) -> {
                et.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            });
            dialog.findViewById(R.id.btn_crypto_dialog_cancel).setOnClickListener(v -> {
                this.isEncrypting = false;
                    dialog.dismiss();
                });
            dialog.findViewById(R.id.btn_crypto_dialog_ok).setOnClickListener(new EncryptOkClickListener(this, et, fileItem, dialog));
            dialog.show();
        } else {
            this.isEncrypting = false;
            Snackbar.make(this.findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * On API 23 and above without read access, it gathers whichever of the two storage permissions
     * are missing and requests them. A rationale dialog comes first if the system says one should
     * be shown for write access. Below API 23, or with read access already granted, the picker
     * opens at once.
     */
    public void BtnSelectFiles_Click(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final ArrayList<String> permsNeeded = new ArrayList<String>();
            for (final String perm : this.storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    permsNeeded.add(perm);
                }
            }
            if (this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                final AlertDialog.Builder permRationale = new AlertDialog.Builder(this);
                permRationale.setTitle("Permission needed");
                permRationale.setMessage("This permission is needed for encrypting and decrypting files");
                permRationale.setPositiveButton("ok", new CryptorFilePermissionListener(this, permsNeeded));
                permRationale.setNegativeButton("cancel", new CryptorFilePermissionDismissListener(this));
                permRationale.create().show();
            } else {
                // Code 78231 tells onRequestPermissionsResult that this request came from file
                // selection, so a grant opens the file picker.
                this.requestPermissions(permsNeeded.toArray(new String[permsNeeded.size()]), 78231);
            }
        } else {
            this.showFilePicker();
        }
    }

    /**
     * Same permission flow as BtnSelectFiles_Click, but the rationale listeners and request code
     * 78463 lead to the folder picker instead.
     */
    public void BtnSelectDestDir_Click(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final ArrayList<String> permsNeeded = new ArrayList<String>();
            for (final String perm : this.storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    permsNeeded.add(perm);
                }
            }
            if (this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                final AlertDialog.Builder permRationale = new AlertDialog.Builder(this);
                permRationale.setTitle("Permission needed");
                permRationale.setMessage("This permission is needed for encrypting and decrypting files");
                permRationale.setPositiveButton("ok", new CryptorFolderPermissionListener(this, permsNeeded));
                permRationale.setNegativeButton("cancel", new CryptorFolderPermissionDismissListener(this));
                permRationale.create().show();
            } else {
                this.requestPermissions(permsNeeded.toArray(new String[permsNeeded.size()]), 78463);
            }
        } else {
            this.showFolderPicker();
        }
    }

    /**
     * Resets the selection, destination, counter, progress and results. Both sizes are read
     * before the lists are cleared because the removed counts are passed on afterwards. Any
     * exception is shown as a toast.
     */
    public void BtnClear_Click(final View view) {
        // The worker reads selectedFiles while it runs, so a running job keeps its selection.
        if (this.isEncrypting || this.isDecrypting) {
            this.showProcessRunningDialog();
            return;
        }
        try {
            final int selectedFileCount = this.selectedFiles.size();
            final int resultCount = this.mFileResultList.size();
            this.mSelectedFileCountTxt.setText("");
            this.txtCryptorDestinationFolder.setText(R.string.cryptor_label_select_dest_folder);
            this.myDestinationFolder = null;
            this.processedFilesCount = 0;
            this.pgbProgressBar.setProgress(0);
            this.mListBackground.setVisibility(View.VISIBLE);
            this.txtCryptorDestinationFolder.setText(R.string.cryptor_label_select_dest_folder);
            if (selectedFileCount > 0) {
                this.selectedFiles.clear();
                this.mFileDialogListAdapter.notifyItemRangeRemoved(0, selectedFileCount);
            }
            if (this.errorMap.size() > 0) {
                this.errorMap.clear();
            }
            if (resultCount > 0) {
                this.mFileResultList.clear();
                this.mResultsAdapter.notifyItemRangeRemoved(0, resultCount);
            }
        } catch (Exception ex) {
            this.runOnUiThread(new CryptorToastTask(this, this, ex.getMessage()));
        }
    }

    /**
     * Picked files come back through onFilesSelected.
     */
    public void showFilePicker() {
        new DocFilePickerDialog().show(this.getSupportFragmentManager(), "DocFilePickerDialog");
    }

    /**
     * Rejects a new selection while a job runs, because the worker iterates selectedFiles. A
     * non-empty pick discards earlier results, sizes the progress bar to the file count and
     * replaces the selection with the picked list.
     */
    @Override
    public void onFilesSelected(final ArrayList<FileItem> unOrderedFiles) {
        if (this.isEncrypting || this.isDecrypting) {
            this.showProcessRunningDialog();
            return;
        }
        if (unOrderedFiles.size() > 0) {
            // Old results are cleared so the next showResults lists only this selection's job.
            this.errorMap.clear();
            this.mFileResultList.clear();
            this.mListBackground.setVisibility(View.INVISIBLE);
            this.pgbProgressBar.setMax(unOrderedFiles.size());
            this.pgbProgressBar.setProgress(0);
            this.sortByOrder = this.prefs.getString("Sort_By_Order", "Name_Ascending");
            this.prefs.getString("File_Folder_Order", "Ascending");
            // The adapter receives the same list object that is sorted two lines below, and it is
            // attached only after sorting, so rows appear in sortByOrder order.
            this.mFileDialogListAdapter = new FileDialogAdapter(this, unOrderedFiles, this, true);
            this.selectedFiles = unOrderedFiles;
            Collections.sort(unOrderedFiles, new SorterDialog.SortKeyComparator(this.sortByOrder));
            this.mRecyclerView.setAdapter(this.mFileDialogListAdapter);
            // %01d prints the plain count; for example, 12 files shows "12".
            this.mSelectedFileCountTxt.setText(String.format("%01d", unOrderedFiles.size()));
        } else {
            // An empty pick changes nothing, and the earlier selection stays.
            Toast.makeText(this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(final int n, final View view) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the running-job guard there also
        // applies.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        this.onBackPressed();
        return true;
    }

    /**
     * Only the first grant result is checked, which is the first permission that was missing in
     * storagePermissions order. 78231 resumes file selection and 78463 folder selection, and any
     * other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        try {
            if (requestCode == 78231) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showFilePicker();
                } else {
                    Toast.makeText(this, "Permissions denied, " + this.getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 78463) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showFolderPicker();
                } else {
                    Toast.makeText(this, "Permissions denied, " + this.getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            this.showToast(ex.getMessage());
        }
    }

    /**
     * The chosen folder comes back through onFolderSelected.
     */
    public void showFolderPicker() {
        FolderPickerDialog.newInstance(1).show(this.getSupportFragmentManager(), "DocFolderPickerDialog");
    }

    @Override
    public void onFolderSelected(final FileItem fileItem, final String s) {
        // s is only display text; the FileItem is what later dialogs pass to the worker as the
        // destination.
        this.myDestinationFolder = fileItem;
        this.txtCryptorDestinationFolder.setText(s);
    }

    @Override
    public void onBackPressed() {
        // While a job runs, leaving is replaced by the cancel dialog; after cancellation, the
        // toast repeats for as long as canceled stays set.
        if (this.isEncrypting || this.isDecrypting) {
            this.showProcessRunningDialog();
        } else if (this.canceled) {
            this.showToast("Job is being canceled");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Read and write storage permissions, in the order they are checked and requested; set in the
     * constructor.
     */
    public String[] storagePermissions;
}
