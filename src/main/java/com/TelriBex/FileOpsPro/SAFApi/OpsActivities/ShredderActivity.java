/*
 * Lets the user pick documents, list them, and shred them: a background thread overwrites each
 * file's bytes with random characters for a configured number of passes, then optionally renames
 * it and deletes it. The select button checks storage permissions before opening the document
 * picker, and onFilesSelected replaces the list and its adapter. BtnShred_Click asks for
 * confirmation, sets jobRunning and starts the worker, which posts file names and progress back to
 * the UI thread through Handlers and records each file's outcome in fileResults. Clearing,
 * picking, going back and shredding all check jobRunning first, and showProcessRunningDialog
 * clears it to stop the worker between files.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.solraren.DocFilePickerDialog;
import app.solraren.SorterDialog;
import app.file.dialogs.PermissionRequestListener;
import app.file.dialogs.ShredderDismissListener;
import app.file.dialogs.ShredderFinishTask;
import app.file.dialogs.ShredderStartTask;
import app.filemanager.adapter.FileDialogAdapter;
import app.filemanager.adapter.ResultItemAdapter;
import app.model.FileItem;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Runs the shredder screen, and is called back by the document picker and by the file list's
 * adapter.
 */
@SuppressWarnings("deprecation")
public class ShredderActivity extends AppCompatActivity implements DocFilePickerDialog.PickerCallback, FileDialogAdapter.DialogItemCallback {
    /**
     * Zero, as a public constant.
     */
    public final static int INITIAL_POSITION = 0;
    public ImageView listBackground;
    public Button selectButton, clearAllButton, shredButton;
    public CheckBox keepFilesCheckBox, keepNamesCheckBox;
    public TextView fileCountText, progressFileText;
    public ArrayList<FileItem> fileItems;
    public RecyclerView recyclerView;
    public FileDialogAdapter fileAdapter;
    public ArrayList<String> selectedNames;
    public ResultItemAdapter nameAdapter;
    public ProgressBar progressBar;
    public ImageView loadingGif;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, which is
     * the main thread, so the worker can post UI updates through these three Handlers.
     */
    public Handler progressHandler = new Handler();
    public Handler stateHandler = new Handler();
    public Handler fileNameHandler = new Handler();
    // sort order of the file list
    public String sortOrder = "";
    /**
     * The UI thread writes these flags and the worker thread reads them; volatile makes each write
     * visible to the other thread. jobRunning is true from the confirmed start until a cancel.
     * jobCanceling is set when a cancel is confirmed, and it blocks the back button.
     */
    public volatile boolean jobRunning = false, jobCanceling = false;
    /**
     * processedCount counts the files the worker has finished and drives the progress bar.
     * passCount is the number of overwrite passes per file, read from preferences in onCreate.
     */
    public int processedCount = 0, passCount = 1;
    /**
     * The file the worker is handling, shared with the Runnable that shows its name.
     */
    public FileItem currentFile = null;
    /**
     * Maps each file name to a result line. LinkedHashMap keeps the order in which files were
     * handled. Files that share a name keep only the first result, because every put is guarded by
     * containsKey.
     */
    public Map<String, String> fileResults = new LinkedHashMap<String, String>();
    // Storage Permissions variables
    private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 78231;
    // storage permissions to request
    public String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The "sharedPrefs" store, assigned first thing in onCreate and used for theme, screen, sort,
     * pass and checkbox settings.
     */
    public SharedPreferences prefs;

    /**
     * Resets the screen: clears the file list, the name list, the results and the progress, and
     * shows the empty-list background again.
     */
    @SuppressLint("DefaultLocale")
    public void BtnClear_Click(View button) {
        // The worker reads fileItems while it runs, so a running job keeps its selection.
        if (jobRunning) {
            showProcessRunningDialog();
            return;
        }
        // Both sizes are read before clearing, because notifyItemRangeRemoved needs the number of
        // rows that existed.
        int fileCount = fileItems.size();
        int nameCount = selectedNames.size();
        fileCountText.setText(String.format("%s", ""));
        processedCount = 0;
        progressBar.setProgress(0);
        listBackground.setVisibility(View.VISIBLE);
        // fileItems only holds items after onFilesSelected, which also creates fileAdapter, so the
        // adapter exists whenever this branch runs.
        if (fileCount > 0) {
            fileItems.clear();
            fileAdapter.notifyItemRangeRemoved(0, fileCount);
        }
        // clear the results of the last run
        if (fileResults.size() > 0) {
            fileResults.clear();
        }
        // nameAdapter wraps selectedNames, so it is notified of the same removed range.
        if (nameCount > 0) {
            selectedNames.clear();
            nameAdapter.notifyItemRangeRemoved(0, nameCount);
        }
    }

    // open File Picker to select files
    public void openFilePicker() {
        // The picker reports its selection through onFilesSelected.
        DocFilePickerDialog modal = new DocFilePickerDialog();
        modal.show(getSupportFragmentManager(), "DocFilePickerDialog");
    }


    /**
     * A running job opens the cancel dialog instead of leaving. During a cancel the back press
     * only shows a toast. Otherwise the dispatcher performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        if (jobRunning) {
            showProcessRunningDialog();
        } else {
            if (jobCanceling) {
                showToast("Job is being canceled");
            } else {
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }

    /**
     * Sets up the theme, window mode, views, saved settings and listeners. The theme and window
     * flags are applied before super.onCreate and setContentView so that the layout inflates with
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        // apply the saved app theme
        int theme_number = prefs.getInt("Theme_Num", 0);
        // Theme numbers 0 to 3 choose a style. Any other number sets no theme here, so the
        // activity keeps the theme it already has.
        if (theme_number == 0) {
            setTheme(R.style.AppTheme);
        } else {
            if (theme_number == 1) {
                setTheme(R.style.PurpleLightTheme);
            } else {
                if (theme_number == 2) {
                    setTheme(R.style.DarkTheme);
                } else {
                    if (theme_number == 3) {
                        setTheme(R.style.EleganceTheme);
                    }
                }
            }
        }
        // check for user setting, to apply full screen or not
        if (prefs.getBoolean("Full_Screen", false)) {
            // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are opposites, so each branch sets one
            // flag and clears the other.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // setContentView view to layout file
        setContentView(R.layout.activity_shredder);
        // show the up button in the action bar
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // set title of the activity
        setTitle(R.string.shredder_activity_title);
        // list view background
        listBackground = findViewById(R.id.list_bg);
        // assign CheckBox
        keepFilesCheckBox = findViewById(R.id.checkBoxKeepFiles);
        keepNamesCheckBox = findViewById(R.id.checkBoxKeepNames);
        // progress bar
        progressBar = findViewById(R.id.progressBar1);
        loadingGif = findViewById(R.id.imageViewProcessingGif);
        // Glide plays the ajax_loader drawable in loadingGif.
        Glide.with(this)
                .load(R.drawable.ajax_loader)
                .into(loadingGif);
        fileCountText = findViewById(R.id.txt_file_count_shredder);
        progressFileText = findViewById(R.id.txtProgressFile);
        // Starts with an empty list, so the clear and shred buttons see a size of 0 until files
        // are picked.
        fileItems = new ArrayList<>();
        recyclerView = findViewById(R.id.listView);
        selectedNames = new ArrayList<>();
        nameAdapter = new ResultItemAdapter(ShredderActivity.this, selectedNames);
        // set default vertical List
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // fileAdapter has not been assigned at this point, so the list shows nothing until
        // onFilesSelected sets a real adapter.
        recyclerView.setAdapter(fileAdapter);
        // select button
        selectButton = findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for runtime Storage permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only the read permission decides whether to ask. When it is missing, both
                    // storage permissions are checked and only the missing ones are requested.
                    int readPermission = ContextCompat.checkSelfPermission(ShredderActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (readPermission != PackageManager.PERMISSION_GRANTED) {
                        // check Storage permission
                        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
                        for (String p : storagePermissions) {
                            int result = ContextCompat.checkSelfPermission(ShredderActivity.this, p);
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(p);
                            }
                        }
                        // check to show request permission rationale
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ShredderActivity.this);
                            builder.setTitle("Permission needed");
                            builder.setMessage("This permission is needed for selecting and processing files");
                            builder.setPositiveButton("ok", new PermissionRequestListener(ShredderActivity.this, listPermissionsNeeded));
                            builder.setNegativeButton("cancel", new ShredderDismissListener(ShredderActivity.this));
                            AlertDialog dialogRun = builder.create();
                            dialogRun.show();
                        } else {
                            // request permission
                            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                        }
                    } else {
                        // launch open file picker
                        openFilePicker();
                    }
                } else {
                    // launch open file picker
                    openFilePicker();
                }

            }
        });
        shredButton = findViewById(R.id.btn_shred);
        clearAllButton = findViewById(R.id.btnClearAll);
        // get application preferences
        sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        prefs.getString("File_Folder_Order", "Ascending");
        // number of overwrite passes per file
        passCount = prefs.getInt("Shredder_Passes", 1);
        // check saved state of the checkboxes
        boolean cbKeepFiles = prefs.getBoolean("cbKeepFilesPref", false);
        boolean cbKeepNames = prefs.getBoolean("cbKeepNamesPref", false);
        // set state of the checkboxes
        keepFilesCheckBox.setChecked(cbKeepFiles);
        keepNamesCheckBox.setChecked(cbKeepNames);
        // the keep names option is only shown when files are kept
        if (!cbKeepFiles) keepNamesCheckBox.setVisibility(View.INVISIBLE);
        else keepNamesCheckBox.setVisibility(View.VISIBLE);
        // implement Check Changed Listener
        keepNamesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // save state of the checkboxes
                saveCheckboxPrefs(ShredderActivity.this);
            }
        });
        // Unchecking "keep files" also unchecks and hides "keep names", so names are never kept
        // for files that are deleted. Setting a box to its current state does not fire the
        // listener again, because CompoundButton only notifies on a change.
        keepFilesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // set state of the keep_names checkbox
                if (!keepFilesCheckBox.isChecked()) {
                    keepNamesCheckBox.setVisibility(View.INVISIBLE);
                    keepNamesCheckBox.setChecked(false);
                    keepFilesCheckBox.setChecked(false);
                } else {
                    keepNamesCheckBox.setVisibility(View.VISIBLE);
                    keepFilesCheckBox.setChecked(true);
                }
                // save state of the checkboxes
                saveCheckboxPrefs(ShredderActivity.this);
            }
        });

    }

    /**
     * Static helper that saves both checkbox states. apply() writes them asynchronously, and later
     * reads of prefs already see the new values.
     */
    public static void saveCheckboxPrefs(ShredderActivity object) {
        // get shared preferences
        SharedPreferences.Editor editor = object.prefs.edit();
        // set boolean state
        editor.putBoolean("cbKeepFilesPref", object.keepFilesCheckBox.isChecked());
        editor.putBoolean("cbKeepNamesPref", object.keepNamesCheckBox.isChecked());
        // commit changes
        editor.apply();
    }

    /**
     * When files are listed, asks for confirmation and then shreds them on a new thread. With an
     * empty list it only shows a snackbar, and during a job it offers to cancel.
     */
    public void BtnShred_Click(View button) {
        if (jobRunning) {
            showProcessRunningDialog();
        } else {
            // check to see if files have been selected
            if (fileItems.size() > 0) {
                final Dialog dialog = new Dialog(this);
                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_task_confirmation);
                dialog.setCanceledOnTouchOutside(true);
                Button yesButton = dialog.findViewById(R.id.btn_task_confirmation_dialog_yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // jobRunning is set on the UI thread before the worker starts, so the
                        // worker's first check already sees true.
                        stateHandler.post(new ShredderStartTask(ShredderActivity.this));
                        jobRunning = true;
                        new Thread(new Runnable() {
                            public void run() {
                                int percentok;
                                OutputStream osFile = null;
                                BufferedOutputStream bos = null;
                                // iterate through file list and shred files
                                for (int i = 0; i < fileItems.size(); i++) {
                                    if (jobRunning) {
                                        currentFile = fileItems.get(i);
                                        // The name shown is whatever currentFile holds when the
                                        // posted Runnable runs on the UI thread.
                                        fileNameHandler.post(new Runnable() {
                                            public void run() {
                                                progressFileText.setText(String.format("Shredding: %s", currentFile.name));
                                            }
                                        });
                                        try {
                                            // Each pass reopens the file and writes over it from
                                            // offset 0. With passCount 3, the same region is
                                            // overwritten three times before any rename or delete.
                                            for (int pass = 1; pass <= passCount; pass++) {
                                                // The division is done on the long length before
                                                // the cast, so this is the integer byte count over
                                                // 100. A 2,550-byte file gives 25, and each pass
                                                // writes 100 lines of 25 characters plus a newline,
                                                // 2,600 bytes in all. A file under 100 bytes gives 0,
                                                // so only the 100 newlines are written.
                                                int onepercent = (int) (currentFile.documentFile.length() / 100);
                                                // Holds the number of characters per line for the
                                                // current pass.
                                                percentok = onepercent;
                                                // "rw" does not truncate, so the pass overwrites the
                                                // file's own bytes from the start.
                                                osFile = getContentResolver().openOutputStream(currentFile.documentFile.getUri(), "rw");
                                                if (osFile != null) bos = new BufferedOutputStream(osFile);
                                                try {
                                                    // overwrite the file with 100 lines of random characters
                                                    String text = "abcdefghijklmnopqrstuvwxyz1234567890!@#$%^&*()-_+<>?|~";
                                                    // A new java.util.Random is created for each pass.
                                                    // Each character is picked uniformly from text by
                                                    // index.
                                                    Random rnd = new Random();
                                                    int charCount = text.length();
                                                    for (int j = 0; j < 100; j++) {
                                                        for (int k = 0; k < percentok; k++) {
                                                            char c = text.charAt(rnd.nextInt(charCount));
                                                            // Every character in text is ASCII, and write(int)
                                                            // keeps the low byte, so each character is one byte.
                                                            bos.write(c);
                                                        }
                                                        bos.write("\n".getBytes());
                                                    }
                                                } finally {
                                                    // close the output stream
                                                    bos.close();
                                                }
                                            }
                                            // check to see if the user chooses to keep file names
                                            if (!keepNamesCheckBox.isChecked()) {
                                                // create file name
                                                @SuppressLint("SimpleDateFormat")
                                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date());
                                                String digitP = timeStamp + ".tmp";
                                                // rename the file; when the file is not kept, the
                                                // delete below decides whether it is gone
                                                if (!currentFile.documentFile.renameTo(digitP) && keepFilesCheckBox.isChecked()) {
                                                    throw new Exception("File could not be renamed");
                                                }
                                            }
                                            // check to see if the user chooses to keep files while chopping
                                            if (!keepFilesCheckBox.isChecked()) {
                                                // delete the file
                                                if (!currentFile.documentFile.delete()) {
                                                    throw new Exception("File could not be deleted");
                                                }
                                            }
                                        } catch (Exception e) {
                                            String nameF = currentFile.name;
                                            // build a readable error message
                                            String errorText;
                                            if (e instanceof IOException) {
                                                errorText = "File not found";
                                            } else if (!(e instanceof InvalidAlgorithmParameterException)
                                                    && !(e instanceof InvalidKeyException)
                                                    && !(e instanceof IllegalBlockSizeException)
                                                    && !(e instanceof InvalidKeySpecException)
                                                    && !(e instanceof NoSuchAlgorithmException)
                                                    && !(e instanceof NoSuchPaddingException)
                                                    && !(e instanceof IllegalArgumentException)) {
                                                if (e instanceof BadPaddingException) {
                                                    errorText = "Incorrect password or encrypted file is altered";
                                                } else {
                                                    errorText = e.getMessage();
                                                }
                                            } else {
                                                errorText = e.getMessage();
                                            }
                                            String errorMSG = "\nError: " + errorText;
                                            // add results to dictionary
                                            if (!fileResults.containsKey(nameF))
                                                fileResults.put(nameF, errorMSG);
                                        }
                                        //add results to dictionary
                                        String nameF = currentFile.name;
                                        // Reached after both success and failure. The containsKey
                                        // guard is what keeps an earlier error from being
                                        // replaced.
                                        if (!fileResults.containsKey(nameF))
                                            fileResults.put(nameF, "\nShredded successfully");
                                        // update progress driver
                                        processedCount += 1;
                                        progressHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(processedCount);
                                            }
                                        });
                                    }
                                }
                                // Closes the streams left from the last pass once the loop has
                                // ended, and reports any close failure as a toast on the UI
                                // thread.
                                try {
                                    // close streams
                                    if (osFile != null) osFile.close();
                                    if (bos != null) bos.close();
                                } catch (IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(e.getMessage());
                                        }
                                    });
                                }
                                // Passes jobRunning as it stands now: still true when no cancel
                                // happened, false when the user confirmed a cancel during the run.
                                stateHandler.post(new ShredderFinishTask(ShredderActivity.this, jobRunning));
                            }
                        }).start();
                    }
                });
                Button noButton = dialog.findViewById(R.id.btn_task_confirmation_dialog_no);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining closes the dialog without starting any thread.
                        jobRunning = false;
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // With no files there is no job, so the flag stays false and a snackbar asks for a
                // selection.
                jobRunning = false;
                View rootView = findViewById(android.R.id.content);
                Snackbar.make(rootView, "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }


    // this method is for popping alert message when process is running.
    public final void showProcessRunningDialog() {
        // Offers to cancel the running job. Confirming clears jobRunning so the worker skips the
        // remaining files, sets jobCanceling so back presses are held, and disables the shred
        // button.
        final Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);
        TextView titleTxt = dialog.findViewById(R.id.title_process_running_dialog);
        titleTxt.setText("Shredder process is running!");
        Button yesButton = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jobRunning = false;
                jobCanceling = true;
                shredButton.setEnabled(false);
                showToast("Job is being canceled");
                dialog.dismiss();
            }
        });
        Button noButton = dialog.findViewById(R.id.btn_process_running_dialog_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // This method is for show toast messages
    public final void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(int position, View v) {

    }

    /**
     * Called by the picker with the chosen files. It is ignored while a job runs; otherwise it
     * replaces the list, results and progress bar range and sorts the files.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onFilesSelected(ArrayList<FileItem> docPaths) {
        if (jobRunning) {
            showProcessRunningDialog();
            return;
        }
        // check the size of array list is greater than zero
        if (docPaths.size() > 0) {
            // Results and names from the previous run are cleared only when the new selection is
            // not empty.
            fileResults.clear();
            selectedNames.clear();
            listBackground.setVisibility(View.INVISIBLE);
            // One progress step per file, matching the single increment the worker makes per file.
            progressBar.setMax(docPaths.size());
            progressBar.setProgress(0);
            // Re-reads the sort setting so a change made since onCreate is applied to this
            // selection.
            sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
            prefs.getString("File_Folder_Order", "Ascending");
            // initiate the docAdapter class and build a list of files from docPaths
            fileAdapter = new FileDialogAdapter(this, docPaths, this, true);
            // assign the docPaths list to the fileItems list
            fileItems = docPaths;
            // sort list
            Collections.sort(docPaths, new SorterDialog.SortKeyComparator(sortOrder));
            // set the adapter to the recyclerview list
            recyclerView.setAdapter(fileAdapter);
            // "%01d" has a minimum width of 1, so 7 becomes "7" and 12 becomes "12".
            String count = String.format("%01d", docPaths.size());
            fileCountText.setText(count);
        } else {
            Toast.makeText(this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
        }
    }

    // handle on Options Item Selected when up button is pressed and return action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes through onBackPressed, so a running job still shows the cancel dialog
        // instead of closing the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                try {
                    // An empty grantResults array counts as a denial and shows the denial toast.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permissions granted.
                        openFilePicker();
                    } else {
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
                break;
            }
        }
    }
}
