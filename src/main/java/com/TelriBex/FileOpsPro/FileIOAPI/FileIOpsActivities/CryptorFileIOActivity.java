/*
 * Encrypts or decrypts a batch of user-chosen files with a password, using AES, from one Android
 * screen. The user picks files with a multi-file picker and may pick a destination folder. A
 * password dialog then starts a background thread that walks selectedFiles in order and writes
 * each output next to its source or into that folder. The thread records one result message per
 * file name in resultMessages. The worker reaches the screen only through posts to uiHandler and
 * statusHandler. The volatile isEncrypting and isDecrypting flags serve as both the running state
 * and the cancel signal the loop checks before each file, and buildResultList later turns the
 * recorded messages into lines for the result list.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.app.Dialog;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.fileio.actions.CryptorDecryptFinishRunnable;
import app.fileio.actions.ToastRunnable;
import app.fileio.actions.CryptorDismissListener;
import app.fileio.actions.RequestCryptorReadPermissionListener;
import app.filemanager.adapter.ResultItemAdapter;
import app.fileio.actions.CryptorCloseDialogListener;
import app.fileio.actions.RequestCryptorWritePermissionListener;
import app.fileio.actions.CryptorStartRunnable;
import app.fileio.actions.CryptorFinishRunnable;
import app.fileio.file.ExtendedFile;
import app.filelist.FileChooserAdapter;
import app.filepicker.FilePickerDialog;
import app.filepicker.MultiFilePickerDialog;
import app.filepicker.SorterDialog;
import app.util.StorageHelpers;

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

/**
 * Also receives the picker callbacks: onFilesSelected takes the multi-file selection, onPathChosen
 * takes the destination folder, and onItemClick takes row clicks from the file adapter.
 */
public class CryptorFileIOActivity extends AppCompatActivity implements MultiFilePickerDialog.SelectionListener, FileChooserAdapter.ItemClickListener, FilePickerDialog.PickerCallback
{
    /**
     * Keyed by file name and kept in insertion order, so results list in the order files were
     * handled. Every put is guarded by containsKey, so a later file with the same name as an
     * earlier one cannot add its own entry.
     */
    public Map<String, String> resultMessages = new LinkedHashMap<>();

    /**
     * Both handlers are built while the activity's fields initialise, on the main thread, so
     * runnables posted from the worker run on the UI thread. statusHandler carries the
     * current-file label; uiHandler carries the start, progress and finish steps.
     */
    public Handler uiHandler = new Handler();
    public Handler statusHandler = new Handler();
    /**
     * Counts files handled in the current run, failures included. The worker increments it and the
     * progress posts read it; only BtnClear_Click sets it back to zero.
     */
    public int doneCount = 0;
    /**
     * Read from Encryption_Algorithm in onCreate. The worker calls a 256-bit helper for 0 and a
     * 128-bit helper for 1.
     */
    public int algorithm = defaultValue;
    public String sortOrder = "";
    /**
     * Appended to every success message; it stays empty for algorithm values other than 0 and 1.
     */
    public String algorithmLabel = "";
    /**
     * Written on the UI thread and read by the worker between files, and volatile makes a cancel
     * visible to the loop without any lock. True means a job of that kind is running and should go
     * on.
     */
    public volatile boolean isEncrypting = false;
    public volatile boolean isDecrypting = false;
    /**
     * Set only by the cancel dialog. While it is set and neither job flag is, back shows a toast
     * instead of leaving the screen.
     */
    public volatile boolean isCanceled = false;
    /**
     * The file the worker is on. The status runnable reads this field when it runs on the UI
     * thread, not when it is posted, so it shows whatever file is current at that moment.
     */
    public ExtendedFile currentFile = null;
    /**
     * Null means each output goes into the folder of its own source file. onPathChosen sets it and
     * BtnClear_Click clears it.
     */
    public ExtendedFile destFolder = null;

    public static final int defaultValue = 0;
    public SharedPreferences sharedPrefs;

    public ImageView listBackground;
    public ProgressBar progressBar;
    public ImageView processingGif;

    /**
     * Replaced, not added to, by each new selection in onFilesSelected. The worker reads it by
     * index.
     */
    public ArrayList<ExtendedFile> selectedFiles;
    public FileChooserAdapter fileListAdapter;
    public ResultItemAdapter resultAdapter;
    /**
     * Backing list for resultAdapter, filled from resultMessages by buildResultList.
     */
    public ArrayList<String> resultLines;

    public TextView fileCountText;
    public TextView currentFileText;
    public TextView destFolderText;
    public Button btnSelectFiles;
    public Button btnSelectDestFolder;
    public Button btnEncrypt;
    public Button btnDecrypt;
    public Button btnClear;
    public RecyclerView fileRecyclerView;

    /**
     * Read comes first in this array, and onRequestPermissionsResult relies on that order.
     */
    public String[] permissionsStorage = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it. A Theme_Num outside 0 to 3 skips setTheme, leaving whatever theme the activity
        // already has.
        sharedPrefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int themeId = sharedPrefs.getInt("Theme_Num", 0);

        if (themeId == 0)
            setTheme(R.style.AppTheme);
        else if (themeId == 1)
            setTheme(R.style.PurpleLightTheme);
        else if (themeId == 2)
            setTheme(R.style.DarkTheme);
        else if (themeId == 3)
            setTheme(R.style.EleganceTheme);

        // Window flags are also set before the content view. Each branch adds one flag and clears
        // its opposite, so a setting changed since the last visit is fully reversed.
        boolean isFullScreen = sharedPrefs.getBoolean("Full_Screen", false);
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cryptor);

        // Throws if the theme supplies no action bar. The up arrow it enables is routed through
        // onOptionsItemSelected to onBackPressed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.cryptor_activity_title);

        algorithm = sharedPrefs.getInt("Encryption_Algorithm", 0);
        sortOrder = sharedPrefs.getString("Sort_By_Order", "Name_Ascending");
        String sorterDirection = sharedPrefs.getString("File_Folder_Order", "Ascending");

        // Only 0 and 1 get a label; for example, 0 gives "(AES 256-Bit)", which then ends each
        // success message.
        if (algorithm == 0)
            algorithmLabel = "(AES 256-Bit)";
        else if (algorithm == 1)
            algorithmLabel = "(AES 128-Bit)";

        listBackground = findViewById(R.id.list_bg_crypto);
        progressBar = findViewById(R.id.progressBarCrypto);

        // Both lists start empty so the clear and encrypt handlers can call size() before any
        // selection has been made.
        selectedFiles = new ArrayList<>();
        resultLines = new ArrayList<>();
        resultAdapter = new ResultItemAdapter(this, resultLines);
        fileRecyclerView = findViewById(R.id.listViewCrypto);
        fileRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        fileRecyclerView.setAdapter(fileListAdapter);

        btnSelectFiles = findViewById(R.id.btnSelectFilesCrypto);
        btnSelectDestFolder = findViewById(R.id.btn_select_dest_folder_cryptor);
        fileCountText = findViewById(R.id.txt_file_count_crypto);
        currentFileText = findViewById(R.id.txt_file_being_encrypted);
        destFolderText = findViewById(R.id.txt_select_dest_folder_cryptor);
        btnEncrypt = findViewById(R.id.btnEncrypt);
        btnDecrypt = findViewById(R.id.btnDecrypt);
        btnClear = findViewById(R.id.btnClear);

        processingGif = findViewById(R.id.imageViewProcessingGif);
        // Glide loads the loader animation into processingGif once, at creation.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);
    }

    /**
     * Public, with a single View parameter: the signature Android needs to bind a layout onClick
     * attribute; nothing in this class calls it. It passes the destination folder as it is at this
     * moment.
     */
    public void BtnEncrypt_Click(View v)
    {
        // Pressing during either run offers to cancel instead of starting a second run.
        if (isEncrypting || isDecrypting)
        {
            showCancelDialog();
            return;
        }

        showEncryptDialog((destFolder == null) ? null : destFolder);
    }

    /**
     * Decrypt counterpart of BtnEncrypt_Click, with the same guard against a running job.
     */
    public void BtnDecrypt_Click(View v)
    {
        // Pressing during either run offers to cancel instead of starting a second run.
        if (isEncrypting || isDecrypting)
        {
            showCancelDialog();
            return;
        }

        showDecryptDialog((destFolder == null) ? null : destFolder);
    }

    /**
     * Resets the screen to its starting state: counter, progress bar, destination folder,
     * selection and results.
     */
    public void BtnClear_Click(View v)
    {
        // The worker reads selectedFiles while it runs, so a running job keeps its selection.
        if (isEncrypting || isDecrypting)
        {
            showCancelDialog();
            return;
        }
        try
        {
            // Sizes are read before anything is cleared because notifyItemRangeRemoved needs the
            // count of rows that were there; for three selected files it reports rows 0 to 2 as
            // removed.
            int selectedFilesSize = selectedFiles.size();
            int resultItemCount = resultLines.size();
            fileCountText.setText("");
            destFolderText.setText(R.string.cryptor_label_select_dest_folder);
            destFolder = null;
            doneCount = 0;
            progressBar.setProgress(doneCount);
            listBackground.setVisibility(View.VISIBLE);
            destFolderText.setText(R.string.cryptor_label_select_dest_folder);

            if (selectedFilesSize > 0) {
                selectedFiles.clear();
                // The adapter is told about the removal only when there were rows, so an empty
                // selection sends no notification.
                fileListAdapter.notifyItemRangeRemoved(0, selectedFilesSize);
            }

            if (resultMessages.size() > 0) {
                resultMessages.clear();
            }
            if (resultItemCount > 0) {
                resultLines.clear();
                resultAdapter.notifyItemRangeRemoved(0, resultItemCount);
            }
        }
        catch (Exception ex)
        {
            // A failure while resetting becomes a toast instead of escaping the click handler.
            runOnUiThread(new ToastRunnable(this, this, ex.getMessage()));
        }
    }

    /**
     * Opens the multi-file picker. On Android 6.0 and later, when read access is missing, it asks
     * for storage permission first.
     */
    public void BtnSelectFiles_Click(View v)
    {
        // Only the read permission decides whether to ask. Below API 23, permissions are granted
        // at install, so the picker opens directly.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED))
        {
            ArrayList<String> permissionsList = new ArrayList<String>();
            // Collects just the permissions still missing; with read missing and write granted,
            // only read is requested.
            for (String permission : permissionsStorage)
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    permissionsList.add(permission);
            }

            // The rationale check looks at the write permission. When it is true, an explanation
            // dialog appears and its ok listener makes the request instead of this method;
            // otherwise the request goes out here with code 96857.
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and processing files");
                builder.setPositiveButton("ok", new RequestCryptorReadPermissionListener(this, permissionsList));
                builder.setNegativeButton("cancel", new CryptorDismissListener(this));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 96857);
        }
        else
            showFilePicker();
    }

    /**
     * Same permission flow as BtnSelectFiles_Click, but with request code 96863 so a grant opens
     * the folder picker instead of the file picker.
     */
    public void BtnSelectDestDir_Click(View v)
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED))
        {
            ArrayList<String> permissionsList = new ArrayList<>();
            for (String permission : permissionsStorage)
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    permissionsList.add(permission);
            }

            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and renaming files");
                builder.setPositiveButton("ok", new RequestCryptorWritePermissionListener(this, permissionsList));
                builder.setNegativeButton("cancel", new CryptorCloseDialogListener(this));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 96863);
        }
        else
            showFolderPicker();
    }

    /**
     * Builds a fresh dialog on each call; the chosen files come back through onFilesSelected.
     */
    public void showFilePicker()
    {
        MultiFilePickerDialog filePickerDialog = new MultiFilePickerDialog();
        filePickerDialog.show(getSupportFragmentManager(), "FileIOPickerDialog");
    }

    public void showFolderPicker()
    {
        // The chosen folder comes back through onPathChosen.
        FilePickerDialog filePickerDialog = FilePickerDialog.newInstance(1);
        filePickerDialog.show(getSupportFragmentManager(), "FileIOFolderPickerDialog");
    }

    @Override
    public void onFilesSelected(ArrayList<ExtendedFile> filesLoaded)
    {
        // A new batch during a run would replace the list the worker is reading by index, so it is
        // refused and the cancel dialog is shown instead.
        if (isEncrypting || isDecrypting)
        {
            showCancelDialog();
            return;
        }
        // An empty list leaves the current batch and screen untouched and only shows a toast.
        if (filesLoaded.size() > 0)
        {
            // Results of an earlier run are dropped so the next buildResultList starts from this
            // batch alone.
            resultMessages.clear();
            resultLines.clear();
            listBackground.setVisibility(View.INVISIBLE);
            // The bar's maximum is the batch size, so each handled file moves it one step; with
            // five files each step is a fifth.
            progressBar.setMax(filesLoaded.size());
            progressBar.setProgress(0);
            // The sort order is read again here, so a settings change made since onCreate applies
            // to this batch.
            sortOrder = sharedPrefs.getString("Sort_By_Order", "Name_Ascending");
            String sorterDirection = sharedPrefs.getString("File_Folder_Order", "Ascending");
            fileListAdapter = new FileChooserAdapter(this, filesLoaded, this, true);
            selectedFiles = filesLoaded;
            // The list is sorted before the adapter is attached, so files are both shown and
            // processed in the sorted order.
            Collections.sort(selectedFiles, new SorterDialog.FileComparator(sortOrder));
            fileRecyclerView.setAdapter(fileListAdapter);

            // %01d has minimum width one, so the count prints as a plain decimal: 7 gives "7" and
            // 12 gives "12".
            String fileCountFormat = String.format("%01d", filesLoaded.size());
            fileCountText.setText(fileCountFormat);
        }
        else
        {
            Toast.makeText(this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds the password dialog and, on a valid password, runs encryption on a new thread. The
     * parameter destFolder shadows the field, and the worker captures this parameter, so a job
     * keeps the folder it started with even if another is picked later.
     */
    public final void showEncryptDialog(ExtendedFile destFolder)
    {
        // With nothing selected, no dialog is built; the else branch shows a snackbar instead.
        if (selectedFiles.size() > 0)
        {
            final Dialog dialog = new Dialog(this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_crypto_pass);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setTitle(R.string.app_name);
            // Touching outside does not dismiss it, so the dialog ends only through its two
            // buttons.
            dialog.setCanceledOnTouchOutside(false);

            final EditText editTextPassword = dialog.findViewById(R.id.txt_crypto_pass);
            CheckBox showPasswordCheckBox = dialog.findViewById(R.id.cb_crypto_pass_dialog_show_pass);
            // Switching the transformation method toggles whether the typed password is masked.
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                        editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    else
                        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });

            Button btnCancel = dialog.findViewById(R.id.btn_crypto_dialog_cancel);
            Button btnOK = dialog.findViewById(R.id.btn_crypto_dialog_ok);

            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // No job can have started while this dialog is open, so this only leaves the
                    // flag false.
                    isEncrypting = false;
                    dialog.dismiss();
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String pass = editTextPassword.getText().toString();

                    // The checks run in order: empty input gives "Please Enter a Password", then
                    // fewer than 5 characters gives the length message. In both cases the dialog
                    // stays open for another try.
                    if (!pass.equals(""))
                    {
                        if (pass.length() >= 5)
                        {
                            // The start runnable is posted before the flag is set. Because this
                            // click runs on the UI thread, the post executes only after onClick
                            // returns, when isEncrypting is already true.
                            uiHandler.post(new CryptorStartRunnable(CryptorFileIOActivity.this, true, false));
                            isEncrypting = true;

                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The size is read again on every pass. Once a cancel
                                        // clears isEncrypting, the remaining indexes still go
                                        // through the loop but do no work, so the loop always
                                        // reaches the end of the list.
                                        for (int i = 0; i < selectedFiles.size(); i++)
                                        {
                                            try
                                            {
                                                // A cancel is noticed only here, between files; a
                                                // file already being encrypted finishes first.
                                                if (isEncrypting)
                                                {
                                                    currentFile = selectedFiles.get(i);

                                                    // Posted rather than set directly, since views may
                                                    // only be touched on the UI thread.
                                                    statusHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            String message = new StringBuilder("Encrypting: ").append(currentFile.getName()).toString();
                                                            currentFileText.setText(message);
                                                        }
                                                    });

                                                    // The output name is the source name with a prefix;
                                                    // for example, a.txt becomes encrypted_a.txt.
                                                    String encryptedFileName = "encrypted_" + currentFile.getName();
                                                    ExtendedFile encryptedFile = null;

                                                    try
                                                    {
                                                        // There are two targets: the chosen folder, or the
                                                        // source file's own folder when no folder was
                                                        // chosen.
                                                        if (destFolder != null)
                                                        {
                                                            encryptedFile = new ExtendedFile(destFolder, encryptedFileName);

                                                            // On a name clash, a counter is inserted and raised
                                                            // until a free name turns up. With encrypted_a.txt
                                                            // and encrypted_0_a.txt both present, count 0 fails
                                                            // and count 1 gives encrypted_1_a.txt.
                                                            if (encryptedFile.exists())
                                                            {
                                                                int count = 0;

                                                                while (encryptedFile.exists())
                                                                {
                                                                    String fileName = "encrypted_" + count + "_" + currentFile.getName();
                                                                    encryptedFile = new ExtendedFile(destFolder, fileName);
                                                                    count++;
                                                                }

                                                                // The empty output is created before the helper
                                                                // writes into it, so the catch below can find it and
                                                                // delete it on failure.
                                                                encryptedFile.createNewFile();

                                                                // Only algorithm values 0 and 1 lead to a helper
                                                                // call.
                                                                if (algorithm == 0)
                                                                    StorageHelpers.encrypt256(pass, currentFile, encryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.encrypt128(pass, currentFile, encryptedFile);
                                                            }
                                                            else
                                                            {
                                                                encryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.encrypt256(pass, currentFile, encryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.encrypt128(pass, currentFile, encryptedFile);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // getParentFile places the output beside its source.
                                                            encryptedFile = new ExtendedFile(currentFile.getParentFile(), encryptedFileName);

                                                            if (encryptedFile.exists())
                                                            {
                                                                int count = 0;

                                                                // Same counter search as in the chosen-folder
                                                                // branch, here inside the source's folder.
                                                                while (encryptedFile.exists())
                                                                {
                                                                    String fileName = "encrypted_" + count + "_" + currentFile.getName();
                                                                    encryptedFile = new ExtendedFile(currentFile.getParentFile(), fileName);
                                                                    count++;
                                                                }

                                                                encryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.encrypt256(pass, currentFile, encryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.encrypt128(pass, currentFile, encryptedFile);
                                                            }
                                                            else
                                                            {
                                                                encryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.encrypt256(pass, currentFile, encryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.encrypt128(pass, currentFile, encryptedFile);
                                                            }
                                                        }
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        // Any exception from naming, creating or encrypting
                                                        // lands here. The file's error text is recorded, the
                                                        // partly written output is deleted, and the loop
                                                        // goes on with the next file.
                                                        String name = currentFile.getName();
                                                        String message = "\nError: " + describeError(CryptorFileIOActivity.this, ex);

                                                        if (!resultMessages.containsKey(name))
                                                            resultMessages.put(name, message);

                                                        if (encryptedFile != null && encryptedFile.exists())
                                                            encryptedFile.delete();
                                                    }

                                                    // The success message is stored only when the name
                                                    // has no entry yet, so a file whose error was just
                                                    // recorded keeps that error.
                                                    String name = currentFile.getName();
                                                    String message = "\nEncrypted successfully " + algorithmLabel;

                                                    if (!resultMessages.containsKey(name))
                                                        resultMessages.put(name, message);

                                                    // Counted whether the file succeeded or failed, so
                                                    // the bar tracks files handled, not files encrypted.
                                                    doneCount++;

                                                    // The runnable reads doneCount when it runs, so
                                                    // several queued posts may all show the latest
                                                    // count.
                                                    uiHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            progressBar.setProgress(doneCount);
                                                        }
                                                    });
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                // Shows the error as a toast and ends the worker.
                                                // The finish runnable below is not posted on this
                                                // path.
                                                showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, ex.getMessage());
                                                return;
                                            }
                                        }

                                        // finishResult ends up true only if isEncrypting lasted
                                        // through the whole loop; a canceled job reports false.
                                        boolean finishResult = false;

                                        if (isEncrypting)
                                        {
                                            finishResult = true;
                                        }

                                        // Posted after the last index, so the finish step sees
                                        // every result recorded in resultMessages.
                                        uiHandler.post(new CryptorFinishRunnable(CryptorFileIOActivity.this, finishResult));
                                    }
                                    catch (Exception ex)
                                    {
                                        // Catches anything thrown outside the per-file try blocks
                                        // and reports it as a toast.
                                        showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, ex.getMessage());
                                    }
                                }
                            }).start();

                            // The dialog closes right after the thread starts; the job carries on
                            // without it.
                            dialog.dismiss();
                        }
                        else
                            showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, "Password must be at least 5 characters.");
                    }
                    else
                        showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, "Please Enter a Password");
                }
            });

            dialog.show();
        }
        else
        {
            // Nothing was started, so the flag stays false and only the snackbar explains why.
            isEncrypting = false;
            Snackbar.make(findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * Mirror of showEncryptDialog for decryption. It uses the same checks and naming rules with a
     * decrypted_ prefix, calls the decrypt helpers, and ends with CryptorDecryptFinishRunnable,
     * with isDecrypting as the run and cancel flag.
     */
    public final void showDecryptDialog(ExtendedFile destFolder)
    {
        if (selectedFiles.size() > 0)
        {
            final Dialog dialog = new Dialog(this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_crypto_pass);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touching outside is ignored here too; only Cancel or OK closes it.
            dialog.setCanceledOnTouchOutside(false);

            final EditText editTextPassword = dialog.findViewById(R.id.txt_crypto_pass);
            CheckBox showPasswordCheckBox = dialog.findViewById(R.id.cb_crypto_pass_dialog_show_pass);
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                        editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    else
                        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });

            Button btnCancel = dialog.findViewById(R.id.btn_crypto_dialog_cancel);
            Button btnOK = dialog.findViewById(R.id.btn_crypto_dialog_ok);

            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    isDecrypting = false;
                    dialog.dismiss();
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same validation as encryption: not empty, then at least 5 characters.
                    String pass = editTextPassword.getText().toString();

                    if (!pass.equals(""))
                    {
                        if (pass.length() >= 5)
                        {
                            // Posted before isDecrypting is set, but it runs only after this click
                            // handler returns.
                            uiHandler.post(new CryptorStartRunnable(CryptorFileIOActivity.this, false, true));
                            isDecrypting = true;

                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Cancel works as in encryption: once the flag is cleared,
                                        // the remaining indexes are passed over.
                                        for (int i = 0; i < selectedFiles.size(); i++)
                                        {
                                            try
                                            {
                                                // Checked once per file, so a cancel takes effect
                                                // only after the current file is done.
                                                if (isDecrypting)
                                                {
                                                    currentFile = selectedFiles.get(i);

                                                    statusHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            String message = new StringBuilder("Decrypting: ").append(currentFile.getName()).toString();
                                                            currentFileText.setText(message);
                                                        }
                                                    });

                                                    // For example, b.bin becomes decrypted_b.bin, or
                                                    // decrypted_0_b.bin if that name is already taken.
                                                    String decryptedFileName = "decrypted_" + currentFile.getName();
                                                    ExtendedFile decryptedFile = null;

                                                    try
                                                    {
                                                        if (destFolder != null)
                                                        {
                                                            decryptedFile = new ExtendedFile(destFolder, decryptedFileName);

                                                            if (decryptedFile.exists())
                                                            {
                                                                int count = 0;

                                                                while (decryptedFile.exists())
                                                                {
                                                                    String fileName = "decrypted_" + count + "_" + currentFile.getName();
                                                                    decryptedFile = new ExtendedFile(destFolder, fileName);
                                                                    count++;
                                                                }

                                                                decryptedFile.createNewFile();

                                                                // The helper is chosen only from the algorithm
                                                                // setting, never from anything read out of the file.
                                                                if (algorithm == 0)
                                                                    StorageHelpers.decrypt256(pass, currentFile, decryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.decrypt128(pass, currentFile, decryptedFile);
                                                            }
                                                            else
                                                            {
                                                                decryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.decrypt256(pass, currentFile, decryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.decrypt128(pass, currentFile, decryptedFile);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // No destination chosen, so the output goes into the
                                                            // source file's own folder.
                                                            decryptedFile = new ExtendedFile(currentFile.getParentFile(), decryptedFileName);

                                                            if (decryptedFile.exists())
                                                            {
                                                                int count = 0;

                                                                while (decryptedFile.exists())
                                                                {
                                                                    String fileName = "decrypted_" + count + "_" + currentFile.getName();
                                                                    decryptedFile = new ExtendedFile(currentFile.getParentFile(), fileName);
                                                                    count++;
                                                                }

                                                                decryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.decrypt256(pass, currentFile, decryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.decrypt128(pass, currentFile, decryptedFile);
                                                            }
                                                            else
                                                            {
                                                                decryptedFile.createNewFile();

                                                                if (algorithm == 0)
                                                                    StorageHelpers.decrypt256(pass, currentFile, decryptedFile);
                                                                else if (algorithm == 1)
                                                                    StorageHelpers.decrypt128(pass, currentFile, decryptedFile);
                                                            }
                                                        }
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        String name = currentFile.getName();
                                                        // If a helper throws BadPaddingException or
                                                        // IllegalBlockSizeException, describeError turns it
                                                        // into the "Incorrect password or encrypted file is
                                                        // altered" text. The half-written output is then
                                                        // deleted below.
                                                        String message = "\nError: " + describeError(CryptorFileIOActivity.this, ex);

                                                        if (!resultMessages.containsKey(name))
                                                            resultMessages.put(name, message);

                                                        if (decryptedFile != null && decryptedFile.exists())
                                                            decryptedFile.delete();
                                                    }

                                                    // Guarded so that it cannot overwrite an error just
                                                    // recorded for the same name.
                                                    String name = currentFile.getName();
                                                    String message = "\nDecrypted successfully " + algorithmLabel;

                                                    if (!resultMessages.containsKey(name))
                                                        resultMessages.put(name, message);

                                                    // Failed files are counted too, so the bar reaches
                                                    // its maximum after the last file either way.
                                                    doneCount++;

                                                    uiHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            progressBar.setProgress(doneCount);
                                                        }
                                                    });
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, ex.getMessage());
                                                return;
                                            }

                                        }

                                        // Only a run that was not canceled reports true.
                                        boolean finishResult = false;
                                        if (isDecrypting)
                                        {
                                            finishResult = true;
                                        }

                                        // Decryption has its own finish runnable, distinct from
                                        // the one used after encryption.
                                        uiHandler.post(new CryptorDecryptFinishRunnable(CryptorFileIOActivity.this, finishResult));
                                    }
                                    catch (Exception ex)
                                    {
                                        showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, ex.getMessage());
                                    }
                                }
                            }).start();

                            // Closed once the worker is started; the dialog plays no part in the
                            // job after this.
                            dialog.dismiss();

                        }
                        else
                            showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, "Password must be at least 5 characters.");
                    }
                    else
                        showMessage(CryptorFileIOActivity.this, CryptorFileIOActivity.this, "Please Enter a Password");
                }
            });

            dialog.show();
        }
        else
        {
            isDecrypting = false;
            Snackbar.make(findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
        }
    }


    // Maps a crypto failure to the message shown in the result list
    public static String describeError(CryptorFileIOActivity cryptoIOActivity, Throwable th)
    {
        // The activity argument is only checked for null; the message depends on the throwable
        // alone.
        Objects.requireNonNull(cryptoIOActivity);
        String message;

        // Only two cases get fixed text: NoSuchAlgorithmException gets the advice to try AES-128,
        // and BadPaddingException or IllegalBlockSizeException get the wrong-password text. Every
        // other branch, including the final else, returns the throwable's own message, which may
        // be null and then appears as "null" after the "Error: " prefix.
        if (th instanceof NoSuchPaddingException || th instanceof IllegalArgumentException)
            message = th.getMessage();
        else if (th instanceof NoSuchAlgorithmException)
            message = "FileOps AES algorithm might not be fully supported on this device. Try AES-128 from Settings.";
        else if (th instanceof InvalidKeyException || th instanceof OutOfMemoryError)
            message = th.getMessage();
        else if (th instanceof BadPaddingException || th instanceof IllegalBlockSizeException)
            message = "Incorrect password or encrypted file is altered";
        else if (th instanceof InvalidKeySpecException || th instanceof InvalidAlgorithmParameterException)
            message = th.getMessage();
        else if (th instanceof IOException || th instanceof InterruptedException || th instanceof RuntimeException)
            message = th.getMessage();
        else
            message = th.getMessage();

        return message;
    }


    public static void showMessage(CryptorFileIOActivity cryptoIOActivity, Context context, String msg)
    {
        // runOnUiThread moves the toast onto the UI thread, so the worker thread can call this
        // directly.
        cryptoIOActivity.runOnUiThread(new ToastRunnable(cryptoIOActivity, context, msg));
    }


    /**
     * Appends to resultLines without clearing it; onFilesSelected and BtnClear_Click are where it
     * gets cleared. Each line is the name followed by its message, so "a.txt" and "\nEncrypted
     * successfully (AES 256-Bit)" show as two lines.
     */
    public static void buildResultList(CryptorFileIOActivity cryptoIOActivity)
    {
        // Walks the map in insertion order, so the lines follow the order in which files were
        // handled.
        for (Map.Entry<String, String> item : cryptoIOActivity.resultMessages.entrySet())
            cryptoIOActivity.resultLines.add(new StringBuilder().append(item.getKey()).append(item.getValue()).toString());

        // Only when there is something to show does it hide the placeholder and switch the list
        // from the file adapter to the result adapter.
        if (cryptoIOActivity.resultLines.size() > 0)
        {
            cryptoIOActivity.listBackground.setVisibility(View.INVISIBLE);
            cryptoIOActivity.fileRecyclerView.setAdapter(cryptoIOActivity.resultAdapter);
        }
    }

    /**
     * Shown when encrypt, decrypt, clear, a new selection or back comes during a run.
     */
    public final void showCancelDialog()
    {
        final Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        // Unlike the password dialogs, touching outside dismisses this one, with the same effect
        // as No.
        dialog.setCanceledOnTouchOutside(true);

        TextView title = dialog.findViewById(R.id.title_process_running_dialog);
        title.setText("Cryptor process is running!");

        Button Yes = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        Yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing both flags is the whole cancel. The worker sees it before its next file
                // and skips the rest, and its finish step then receives false.
                isEncrypting = false;
                isDecrypting = false;
                isCanceled = true;
                // Encrypt and decrypt are disabled so no new job can start while the old thread
                // winds down.
                btnEncrypt.setEnabled(false);
                btnDecrypt.setEnabled(false);
                showToast("Job is being canceled");

                dialog.dismiss();
            }
        });

        Button No = dialog.findViewById(R.id.btn_process_running_dialog_no);
        No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // There are three cases: a running job offers to cancel, a canceled job still winding down
        // keeps the screen open with a toast, and otherwise back leaves normally.
        if (isEncrypting || isDecrypting)
            showCancelDialog();
        else if (isCanceled)
            showToast("Job is being canceled");
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow follows the same back rules, so it cannot leave the screen during a
                // run.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // The request code ties each result to the button that asked: 96857 from file
            // selection opens the file picker, and 96863 from the destination button opens the
            // folder picker.
            switch (requestCode)
            {
                case 96857:
                    // Only the first result is checked. It
                    // is always the read permission, because this request is made only when read
                    // access is missing and read comes first in permissionsStorage.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        showFilePicker();
                    else
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                    break;

                case 96863:
                    // Same first-result check as for file selection, since this request also lists
                    // read first whenever it was missing.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        showFolderPicker();
                    else
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        catch (Exception e)
        {
            // A failure while handling the result becomes a toast.
            showToast(e.getMessage());
        }
    }

    @Override
    public void onItemClick(int position, View view)
    {

    }

    @Override
    public void onPathChosen(ExtendedFile path, String pathName) {
        // A running job holds the folder reference it started with, so this choice applies only to
        // jobs started afterwards.
        destFolder = path;
        // pathName is shown exactly as the picker supplied it.
        destFolderText.setText(pathName);
    }
}
