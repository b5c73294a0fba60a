/*
 * Drives a screen that splits one picked document into 2 to 999 parts. A file arrives through
 * onFilePicked and an optional destination folder through onFolderSelected. Each pick, and each
 * edit of the parts field through the TextWatcher callbacks, redraws a preview in outputText that
 * lists every part name and size. BtnSplitter_Split_Click then posts a SplitterStartTask to
 * uiHandler and runs a SplitterSplitTask on a new thread, passing this activity to both. The
 * volatile isSplitting flag blocks a second run and leaving mid-run, and the cancel dialog clears
 * it. On API 23 and up, missing storage permissions are requested first, and
 * onRequestPermissionsResult opens the same pickers the buttons open when access is already
 * granted.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.solraren.FolderPickerDialog;
import app.solraren.SafFilePickerDialog;
import app.file.dialogs.SplitterFilePermissionDismissListener;
import app.file.dialogs.SplitterFolderPermissionDismissListener;
import app.file.dialogs.SplitterFilePermissionListener;
import app.file.dialogs.SplitterFolderPermissionListener;
import app.file.dialogs.SplitterSplitTask;
import app.file.dialogs.SplitterStartTask;
import app.model.FileItem;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Listens to three sources at once: the file picker, the folder picker and the parts field, which
 * onCreate wires to this activity as its TextWatcher.
 */
public class SplitterActivity extends AppCompatActivity
        implements
        SafFilePickerDialog.FilePickListener,
        FolderPickerDialog.OnFolderSelectedListener, TextWatcher
{

    /**
     * Used both as the start offset of every span in createHighlightedText and as the index of the
     * first permission result in onRequestPermissionsResult.
     */
    public static final int DEFAULT_INDEX = 0;
    public TextView outputText, processingFileText, destFolderText;
    public ProgressBar progressBar;
    public ImageView processingGif,listBackground;
    public EditText targetPartsInput;
    public Button selectButton, splitButton, clearButton, selectFolderButton;
    public ArrayList<FileItem> fileList;
    public ArrayList<String> selectedPaths;
    public SharedPreferences prefs;
    public ScrollView outputScroll;
    /**
     * Insertion-ordered map filled through putIfMissing; each new file pick and the Clear button
     * empty it.
     */
    public Map<String, String> pendingValues = new LinkedHashMap<>();
    /**
     * A no-arg Handler binds to the looper of the thread that builds the activity, so the Runnable
     * posted to uiHandler in BtnSplitter_Split_Click runs on that thread.
     */
    public Handler uiHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    public int pendingCount = 0;
    /**
     * Volatile because it is set on the UI thread right before the split thread starts, and the
     * cancel dialog clears it while that thread may be running.
     */
    public volatile boolean isSplitting = false;
    public boolean isPaused = false;

    /**
     * Null means "not chosen". At split time it is filled with the source file's parent and then
     * kept, so later splits reuse that folder until Clear resets it or another folder is picked.
     */
    public FileItem destFolder = null;

    public FileItem selectedFile = null;
    /**
     * Both permissions are requested together, but only the ones not yet granted are added to each
     * request.
     */
    public String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Keeps the first value stored for a key, so repeated calls with the same key never overwrite
     * it.
     */
    public static void putIfMissing(SplitterActivity activity, String k, String v)
    {
        if (!activity.pendingValues.containsKey(k))
        {
            activity.pendingValues.put(k, v);
        }
    }

    /**
     * Maps a failure to a user-facing string. BadPaddingException, and subclasses such as
     * AEADBadTagException, get a fixed password/tamper message. Every other throwable, including
     * errors not listed, falls through to its own getMessage(), which may be null.
     */
    public static String getErrorMessage(SplitterActivity activity, Throwable e)
    {

        if (e instanceof IOException || e instanceof OutOfMemoryError ||
                e instanceof InvalidAlgorithmParameterException ||
                e instanceof InvalidKeyException ||
                e instanceof IllegalBlockSizeException ||
                e instanceof InvalidKeySpecException ||
                e instanceof NoSuchAlgorithmException ||
                e instanceof NoSuchPaddingException ||
                e instanceof IllegalArgumentException)
        {
            return e.getMessage();
        } else if (e instanceof BadPaddingException)
        {
            return "Incorrect password or encrypted file is altered";
        } else if (e instanceof RuntimeException)
        {
            return e.getMessage();
        }

        return e.getMessage();
    }

    public void BtnSplitter_SelectFile_Click(View v)
    {

        // Only the read permission decides whether to ask. When it is granted, the picker opens at
        // once, and below API 23 no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // Collects every storage permission still missing, so the system prompt shows only
            // those.
            ArrayList<String> toRequest = new ArrayList<>();

            for (String perm : storagePermissions)
            {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    toRequest.add(perm);
                }
            }

            // The rationale dialog appears when the system reports that the user has already
            // declined the write permission once. Its OK listener receives the same toRequest
            // list.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and processing files");
                builder.setPositiveButton("ok", new SplitterFilePermissionListener(this, toRequest));
                builder.setNegativeButton("cancel", new SplitterFilePermissionDismissListener(this));

                builder.create().show();
            } else
            {
                // This request code must match the first case in onRequestPermissionsResult, which
                // opens the file picker on success.
                requestPermissions(toRequest.toArray(new String[toRequest.size()]),
                        78231);
            }
        } else
        {
            showFilePicker();
        }
    }

    public void BtnSplitter_SelectFolder_Click(View v)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            ArrayList<String> toRequest = new ArrayList<>();

            for (String perm : storagePermissions)
            {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    toRequest.add(perm);
                }
            }

            // The same rationale flow as the file button, but with folder listeners. The folder
            // listeners receive the collected list.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and renaming files");
                builder.setPositiveButton("ok", new SplitterFolderPermissionListener(this, toRequest));
                builder.setNegativeButton("cancel", new SplitterFolderPermissionDismissListener(this));

                builder.create().show();
            } else
            {
                // This request code must match the second case in onRequestPermissionsResult,
                // which opens the folder picker on success.
                requestPermissions(toRequest.toArray(new String[toRequest.size()]),
                        78463);
            }
        } else
        {
            showFolderPicker();
        }
    }

    /**
     * Validates the selection and the part count before launching a split. With no file it shows a
     * snackbar, with a run in progress it offers the cancel dialog, and with an out-of-range count
     * it redraws the header plus an error line.
     */
    public void BtnSplitter_Split_Click(View v)
    {

        if (selectedFile != null)
        {
            if (isSplitting)
            {
                showProcessRunningDialog();
            } else
            {
                String parts = targetPartsInput.getText().toString();

                // An empty field is rejected here, before parsing, with its own toast.
                if (!parts.equals(""))
                {
                    int partsNum;
                    // A count too long for an int gets the text watcher's toast instead of a crash.
                    try
                    {
                        partsNum = Integer.parseInt(parts);
                    } catch (NumberFormatException ex)
                    {
                        showToast(ex.getMessage());
                        return;
                    }

                    // Inclusive bounds: 2 and 999 pass, 1 and 1000 fall to the error branch below.
                    if (partsNum >= 2 && partsNum <= 999)
                    {

                        // Defaulting happens before the values are copied, so the task always
                        // receives a non-null folder when the file has a parent.
                        if (destFolder == null)
                        {
                            destFolder = selectedFile.parent;
                        }

                        // Copies the current state into locals so the task gets fixed values even
                        // if the user picks another file or folder while it runs.
                        FileItem sourceFile = selectedFile;
                        int target = partsNum;
                        FileItem destinationFolder = destFolder;

                        SplitterStartTask startTask = new SplitterStartTask(this);
                        // The start task is only queued here. It runs later on the handler's
                        // thread, after this method returns.
                        uiHandler.post(startTask);

                        // The flag is set before the thread starts, so the worker and any back
                        // press see a run in progress from the first instant.
                        isSplitting = true;
                        new Thread(
                                new SplitterSplitTask(this, sourceFile, target, destinationFolder))
                                .start();

                    } else
                    {

                        // The header repeats the path and size so the error appears in the same
                        // layout as the preview.
                        outputText.setText(new StringBuilder("File Path: ")
                                .append(getDisplayPath(selectedFile.documentId))
                                .append("\t ")
                                .append(formatFileSize(Long.parseLong(selectedFile.path))).append("\n\n")
                                .toString());
                        outputText.append(createHighlightedText(
                                "Target parts should be 2 - 999",
                                Color.parseColor("#FF4017")));
                    }
                } else
                {
                    showToast("No target parts selected");
                }
            }
        } else
        {
            // No file means no run can be active, so the flag is reset before telling the user to
            // pick one.
            isSplitting = false;
            Snackbar.make(
                    findViewById(
                            android.R.id.content),
                    "Please select a file first",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    public void showFilePicker()
    {
        SafFilePickerDialog picker = new SafFilePickerDialog();

        picker.show(
                getSupportFragmentManager(), "DocSingleFilePickerDialog");
    }

    /**
     * Required by TextWatcher, and this method is left empty because only the finished text
     * matters here.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    /**
     * Required by TextWatcher, and this method is left empty for the same reason.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    /**
     * Redraws the preview after each edit of the parts field. An empty field shows a prompt, a
     * count from 2 to 999 lists every part, and any other number shows the range error. Any
     * exception, such as a non-numeric or too-long value, is caught and shown as a toast instead
     * of crashing.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {

        try
        {
            // Without a selected file there is nothing to preview, so only a hint is shown.
            if (selectedFile != null)
            {
                String input = editable.toString();

                if (input.equals(""))
                {
                    outputText.setText("File Path: " +
                            getDisplayPath(selectedFile.documentId) +
                            "\t " +
                            formatFileSize(Long.parseLong(selectedFile.path)) +
                            "\n\n");
                    outputText.append(createHighlightedText("Please insert number of target parts",
                            Color.RED));
                } else
                {

                    // Integer.parseInt rejects signs-only or overflowing input with
                    // NumberFormatException, which the outer catch turns into a toast.
                    int partsNum = Integer.parseInt(editable.toString());

                    if (partsNum >= 2 && partsNum <= 999)
                    {
                        listBackground.setVisibility(View.INVISIBLE);
                        // The bar's maximum equals the part count, so each finished part can
                        // advance it by one.
                        progressBar.setMax(partsNum);
                        progressBar.setProgress(0);
                        outputText.setText(
                                "File Path: " +
                                        getDisplayPath(selectedFile.documentId) +
                                        "\t " +
                                        formatFileSize(Long.parseLong(selectedFile.path)) +
                                        "\n\n");

                        double selectedFileSize = selectedFile.documentFile.length();
                        // Every part except the last gets the floored even share, and the last one
                        // takes the remainder. For example, a 10-byte file in 3 parts gives
                        // floor(10/3)=3 bytes for parts 1 and 2 and 10-3*2=4 bytes for part 3.
                        double sizeForEachFile = Math.floor(selectedFileSize / partsNum);

                        double sizeForLastFile =
                                selectedFileSize - (sizeForEachFile * (partsNum - 1));

                        for (int i = 1; i <= partsNum; i++)
                        {

                            // Both numbers are zero-padded to three digits, which the 999 limit
                            // keeps exact. Part 7 of 12 becomes "T012P007", appended directly
                            // after the file name.
                            String partName = "T" +
                                    String.format("%03d", partsNum) +
                                    "P" +
                                    String.format("%03d", i);

                            // Only the final index uses the remainder size.
                            if (i != partsNum)
                            {
                                outputText.append(
                                        selectedFile.name +
                                                partName +
                                                "\t " +
                                                formatFileSize((long) sizeForEachFile) +
                                                "\n");
                            } else
                            {
                                outputText.append(
                                        selectedFile.name +
                                                partName +
                                                "\t " +
                                                formatFileSize((long) sizeForLastFile) +
                                                "\n");
                            }
                        }

                        outputText.append(
                                createHighlightedText("\n --> Hit the Split button to start " +
                                                "splitting file",
                                        Color.parseColor("#2196F3")));
                        outputText.append("\n\n");
                    } else
                    {

                        outputText.setText("File Path: " +
                                getDisplayPath(selectedFile.documentId) +
                                "\t " +
                                formatFileSize(Long.parseLong(selectedFile.path)) +
                                "\n\n");
                        outputText.append(
                                createHighlightedText("Target parts should " +
                                                "be 2 - 999",
                                        Color.parseColor("#FF4017")));
                    }
                }
            } else
            {
                outputText.setText("Please select a file");
            }
        } catch (Exception ex)
        {
            showToast(ex.getMessage());
        }
    }

    /**
     * Called by the file picker with the chosen document. It resets the per-file state and draws
     * the same preview as afterTextChanged, using the part count already in the field.
     */
    @Override
    public void onFilePicked(FileItem item, String currentLocation)
    {

        try
        {
            // Values gathered for the previous file are dropped before the new file replaces it.
            pendingValues.clear();
            selectedPaths.clear();
            selectedFile = item;
            // If the field is empty or not a number, parseInt throws here. selectedFile is already
            // set at that point, so the file stays selected and the catch only shows a toast.
            int partsNum = Integer.parseInt(targetPartsInput.getText().toString());

            if (partsNum >= 2 && partsNum <= 999)
            {
                listBackground.setVisibility(View.INVISIBLE);
                progressBar.setMax(partsNum);
                progressBar.setProgress(0);
                outputText.setText(
                        "File Path: " +
                                getDisplayPath(selectedFile.documentId) +
                                "\t " +
                                formatFileSize(Long.parseLong(selectedFile.path)) + "\n\n");

                double selectedFileSize = selectedFile.documentFile.length();
                double sizeForEachFile = Math.floor(selectedFileSize / partsNum);

                double sizeForLastFile = selectedFileSize - (sizeForEachFile * (partsNum - 1));

                for (int i = 1; i <= partsNum; i++)
                {

                    String partName = "T" +
                            String.format("%03d", partsNum) + "P" +
                            String.format("%03d", i);

                    if (i != partsNum)
                    {
                        outputText.append(
                                selectedFile.name +
                                        partName +
                                        "\t " +
                                        formatFileSize((long) sizeForEachFile) +
                                        "\n");
                    } else
                    {
                        outputText.append(
                                selectedFile.name +
                                        partName +
                                        "\t " +
                                        formatFileSize((long) sizeForLastFile) +
                                        "\n");
                    }
                }

                outputText.append(
                        createHighlightedText("\n --> Hit the Split button to start " +
                                        "splitting file",
                                Color.parseColor("#2196F3")));
                outputText.append("\n\n");
            } else
            {

                outputText.setText("File Path: " +
                        getDisplayPath(selectedFile.documentId) +
                        "\t " +
                        formatFileSize(Long.parseLong(selectedFile.path)) + "\n\n");
                outputText.append(createHighlightedText(
                        "Target parts should be 2 - 999",
                        Color.parseColor("#FF4017")));
            }
        } catch (Exception ex)
        {
            showToast(ex.getMessage());
        }
    }

    /**
     * Stores the picked folder for the next split and shows the path the picker supplied.
     */
    @Override
    public void onFolderSelected(FileItem folder, String path)
    {
        destFolder = folder;
        destFolderText.setText(path);
    }

    /**
     * While a split runs, leaving is turned into the cancel dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (isSplitting)
        {
            showProcessRunningDialog();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * Applies the saved theme and fullscreen choice before super.onCreate and setContentView, so
     * the layout is inflated with them. It then binds the views and hooks the parts field to this
     * watcher.
     */
    @Override
    public void onCreate(Bundle containerState)
    {

        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        int themeNum = prefs.getInt("Theme_Num", 0);

        // Stored values other than 0 to 3 call no setTheme, so the theme declared for the activity
        // stays in effect.
        if (themeNum == 0)
        {
            setTheme(R.style.AppTheme);
        } else if (themeNum == 1)
        {
            setTheme(R.style.PurpleLightTheme);
        } else if (themeNum == 2)
        {
            setTheme(R.style.DarkTheme);
        } else if (themeNum == 3)
        {
            setTheme(R.style.EleganceTheme);
        }

        boolean full_screen = prefs.getBoolean("Full_Screen", false);
        // Each branch sets one of the two opposing window flags and clears the other, so the
        // window ends in exactly one state.
        if (full_screen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(containerState);

        setContentView(R.layout.activity_splitter);

        ActionBar ab = getSupportActionBar();
        // The up arrow depends on the theme providing an action bar, and a theme without one fails
        // fast here.
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        this.setTitle(R.string.splitter_activity_title);

        listBackground = findViewById(R.id.list_bg_splitter);

        fileList = new ArrayList<>();

        selectedPaths = new ArrayList<>();

        selectButton = findViewById(R.id.btn_select_splitter);
        selectFolderButton = findViewById(R.id.btn_select_dest_folder_splitter);
        destFolderText = findViewById(R.id.txt_select_dest_folder_splitter);
        clearButton = findViewById(R.id.btn_splitter_clear);
        splitButton = findViewById(R.id.btn_splitter_split);

        outputText = findViewById(R.id.txt_splitter_output);
        outputText.setMovementMethod(new ScrollingMovementMethod());

        outputScroll = findViewById(R.id.sv_splitter_output);

        targetPartsInput = findViewById(R.id.edit_text_target_parts);

        // Registering after the views are bound ensures that afterTextChanged always finds
        // outputText and the other views set.
        targetPartsInput.addTextChangedListener(this);

        processingFileText = findViewById(R.id.txt_file_in_proc_splitter);
        processingGif = findViewById(R.id.image_view_processing_gif_splitter);
        // Glide loads the loader drawable so that an animated resource plays in the ImageView.
        Glide.with(this)
                .load(R.drawable.ajax_loader)
                .into(processingGif);

        progressBar = findViewById(R.id.progress_bar_splitter);

        String order = prefs.getString("Sort_By_Order", "Name_Ascending");

        String folderOrder = prefs.getString("File_Folder_Order", "Ascending");
    }

    /**
     * Resets the screen to its start state: part count back to 5, no file, no destination folder,
     * empty progress and emptied lists.
     */
    public void BtnSplitter_Clear_Click(View v)
    {

        try
        {
            int size = fileList.size();

            int pathsSize = selectedPaths.size();

            // Setting the text fires afterTextChanged while selectedFile is still set, which draws
            // a preview. The outputText reset two lines later overwrites that preview, so this
            // order must be kept.
            targetPartsInput.setText("5");
            destFolderText.setText(R.string.splitter_label_select_dest_folder);
            outputText.setText(R.string.splitter_output);
            destFolder = null;
            selectedFile = null;
            progressBar.setProgress(0);
            listBackground.setVisibility(View.VISIBLE);

            // Each clear is guarded by the size read first, but clearing an empty list would make
            // no difference.
            if (size > 0)
            {
                fileList.clear();
            }

            if (pendingValues.size() > 0)
            {
                pendingValues.clear();
            }

            if (pathsSize > 0)
            {
                selectedPaths.clear();
            }
        } catch (Exception ex)
        {
            showToast(ex.getMessage());
        }
    }

    /**
     * Wraps the whole text in one color span and one bold span. SPAN_EXCLUSIVE_EXCLUSIVE keeps
     * text inserted at either edge out of the styling.
     */
    public static Spannable createHighlightedText(CharSequence source, @ColorInt int color)
    {
        final Spannable spannableString = new SpannableString(source);

        spannableString.setSpan(new ForegroundColorSpan(color), DEFAULT_INDEX,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), DEFAULT_INDEX,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Picks the largest 1024-based unit whose threshold the value stays below, and shows at most
     * two fraction digits. For example, 1536 gives 1536/1024 = 1.5 and returns "(1.5 KB)", while
     * 500 returns "(500 Byte)".
     */
    public static String formatFileSize(long input)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        try
        {

            // The thresholds are 1024, 1024^2, 1024^3 and 1024^4. Values from 1024^4 upward are
            // all shown in TB.
            if (input < 1024.0)
            {
                return "(" + df.format(input) + " Byte)";
            } else if (input < 1048576.0)
            {
                return "(" + df.format(input / 1024.0) + " KB)";
            } else if (input < 1073741824.0)
            {
                return "(" + df.format(input / (1024.0 * 1024.0)) + " MB)";
            } else if (input < 1099511627776.0)
            {
                return "(" + df.format(input / (1024.0 * 1024.0 * 1024.0)) + " GB)";
            } else
            {
                return "(" + df.format(input / (1024.0 * 1024.0 * 1024.0 * 1024.0)) + " TB)";
            }
        } catch (Exception ex)
        {
            return "(" + input + " Byte";
        }
    }

    /**
     * Shows a title-less dialog with a transparent background over a running split. The yes button
     * cancels the run, and the no button or a touch outside only closes the dialog.
     */
    public final void showProcessRunningDialog()
    {
        final Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);

        TextView text = dialog
                .findViewById(R.id.title_process_running_dialog);
        text.setText("Splitter process is running!");

        Button cntBtn = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        cntBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the shared run flag and disables the split button, so no new run can
                // start from this screen.
                isSplitting = false;
                splitButton.setEnabled(false);
                showToast("Job is being canceled");
                dialog.dismiss();
            }
        });

        Button cancelBtn = dialog.findViewById(R.id.btn_process_running_dialog_no);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns a document id into a readable path, for example "primary:Download/a.bin" becomes
     * "primary/Download/a.bin". With a null id it falls back to the destination folder's URI.
     */
    public final String getDisplayPath(String filePath)
    {
        String displayPath = "Selected destination folder";

        try
        {
            if (filePath != null)
            {
                displayPath = filePath.replace(":", "/");
            } else
            {
                // Keeps only the last URI segment, including its leading slash, and decodes the
                // colon and space escapes. A URI ending in "primary%3AMy%20Files" becomes
                // "/primary/My Files".
                String fullPath = destFolder.uri.toString();
                int lastIndex = fullPath.lastIndexOf("/");
                displayPath = fullPath.substring(lastIndex).replace("%3A", "/")
                        .replace("%20", " ");
            }
        } catch (Exception ignored)
        {

        }

        return displayPath;
    }

    public void showFolderPicker()
    {
        FolderPickerDialog folderPicker = FolderPickerDialog.newInstance(1);
        folderPicker.show(getSupportFragmentManager(), "DocFolderPickerDialog");
    }

    /**
     * The up arrow goes through onBackPressed, so it gets the same guard against leaving during a
     * split.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the two storage request codes used by the select buttons, and ignores any other
     * code. On success it opens the matching picker, otherwise it shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 78231:
            {
                try
                {
                    // Only the first result decides the outcome, so a grant of the first
                    // permission in the request is enough even if a later one was denied. An empty
                    // result array, which comes from an interrupted request, counts as denied.
                    if (grantResults.length > 0 &&
                            grantResults[DEFAULT_INDEX] ==
                                    PackageManager.PERMISSION_GRANTED)
                    {
                        showFilePicker();
                    } else
                    {
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex)
                {
                    showToast(ex.getMessage());
                }
                break;
            }

            case 78463:
            {
                try
                {
                    if (grantResults.length > 0 && grantResults[DEFAULT_INDEX] ==
                            PackageManager.PERMISSION_GRANTED)
                    {
                        showFolderPicker();
                    } else
                    {
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex)
                {
                    showToast(ex.getMessage());
                }
                break;
            }
        }
    }
}
