/*
 * Runs a screen where the user picks one file, enters a part count from 2 to 999, can pick a
 * destination folder, and starts a split in the background. Picking a file or editing the count
 * redraws a preview. The preview lists each part name with its TxxxPyyy suffix and expected size:
 * every part but the last gets the floor of length divided by count, and the last takes the
 * remainder. The split button checks the count again and falls back to the file's own folder when
 * none was chosen. It then posts a start-of-split UI runnable, sets the shared volatile processing
 * flag and runs a FileSplitTask on a new thread. While that flag is true, back and split open a
 * dialog whose Yes button clears it, and storage permissions are checked on Android 6.0 and later
 * before either picker opens.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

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
import android.text.Spanned;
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


import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.filepicker.FilePickerDialog;
import app.main.file.browser.picker.SingleFilePickerDialog;
import app.fileio.actions.PermissionRequestListener;
import app.fileio.actions.RequestSplitterPermissionsListener;
import app.fileio.actions.SplitterFilePermissionDismissListener;
import app.fileio.actions.SplitterFolderPermissionDismissListener;
import app.fileio.actions.FileSplitTask;
import app.fileio.actions.SplitterStartUiRunnable;
import app.fileio.file.ExtendedFile;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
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
 * Activity to manage File Splitting
 */
public class SplitterFileIOActivity extends AppCompatActivity implements SingleFilePickerDialog.OnFileSelectedListener, FilePickerDialog.PickerCallback, TextWatcher{
    public final static int INITIAL_VALUE = 0;
    /**
     * Insertion-ordered map emptied whenever a new file is picked and by the Clear button, so each
     * selection starts with an empty map.
     */
    public Map <String, String> outputMap = new LinkedHashMap<>();
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the split button uses it to queue the start-of-split UI update.
     */
    public Handler uiHandler = new Handler();
    public Handler workHandler = new Handler();

    public int counter = INITIAL_VALUE;

    /**
     * True from the moment a split is launched until something clears it, such as the Yes button
     * of the running-process dialog; volatile so a write on one thread is seen by another without
     * locking. Back and split both read it to decide whether to show that dialog.
     */
    public volatile boolean processing = false;
    /**
     * Null means no folder was picked; the split button then fills it with the selected file's
     * parent folder, and Clear resets it to null.
     */
    public ExtendedFile destFolder = null;
    /**
     * The file to split; null until the picker returns, and afterTextChanged and the split button
     * both branch on whether it is set.
     */
    public ExtendedFile selectedFile = null;
    public SharedPreferences prefs;
    /**
     * Both lists are created in onCreate, so they are null before it runs; Clear empties both, and
     * picking a file empties filePaths.
     */
    public ArrayList<String> filePaths;
    public ArrayList<ExtendedFile> fileItems;

    //Permissions needed to perform this  activity actions
    public String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //UI views
    public Button selectFolderButton, selectFileButton, clearButton, splitButton;
    public TextView destFolderText, outputText, processingFileText;
    public ImageView listBackground, processingGif;
    public ScrollView outputScroll;
    /**
     * Holds the part count as text; this activity is registered as its watcher, so every change,
     * typed or set in code, runs afterTextChanged.
     */
    public EditText targetPartsInput;
    public ProgressBar progressBar;

    //method to get exception errors
    public static String exceptionMessage(SplitterFileIOActivity activity, Throwable ex) {
        // Every path returns the exception's own message, which can be null, except
        // BadPaddingException, which gets a fixed text about a wrong password or an altered
        // encrypted file.
        if (ex instanceof IOException || ex instanceof OutOfMemoryError ||
                ex instanceof InvalidAlgorithmParameterException || ex instanceof InvalidKeyException ||
                ex instanceof IllegalBlockSizeException || ex instanceof InvalidKeySpecException ||
                ex instanceof NoSuchAlgorithmException || ex instanceof NoSuchPaddingException ||
                ex instanceof IllegalArgumentException)
        {
            return ex.getMessage();
        }
        if (ex instanceof BadPaddingException) {
            return "Incorrect password or encrypted file is altered";
        }
        else if (ex instanceof RuntimeException) {
            // no special message for runtime exceptions
        }
        return ex.getMessage();
    }

    //OnCreate, this is the entry point of the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //fetch user preference
        prefs =  getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        // The theme must be set before super.onCreate and setContentView so the layout is inflated
        // with it; values 0 to 3 pick a style and any other value leaves the activity's default
        // theme.
        int savedValue = prefs.getInt("Theme_Num", 0);
        if(savedValue == 0)
            setTheme(R.style.AppTheme);
        else if(savedValue == 1)
            setTheme(R.style.PurpleLightTheme);
        else if(savedValue == 2)
            setTheme(R.style.DarkTheme);
        else if(savedValue == 3)
            setTheme(R.style.EleganceTheme);


        //fetch full screen preference
        boolean fullScreenStatus = prefs.getBoolean("Full_Screen", false);
        // Window flags are set before the content view; FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN are always set and cleared as opposite pairs so a flag from
        // the other mode never lingers.
        if(fullScreenStatus){
            //hide navigation bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }else{
            //show navigation bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        // The views looked up below exist only after this layout is set.
        setContentView(R.layout.activity_splitter);

        //The codes chunk below is for toolbar
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //show back button
        setTitle(R.string.splitter_activity_title);

        //inflate views
        listBackground = findViewById(R.id.list_bg_splitter);

        //lists
        fileItems = new ArrayList<ExtendedFile>();
        filePaths = new ArrayList<String>();

        selectFileButton = findViewById(R.id.btn_select_splitter);
        selectFolderButton = findViewById(R.id.btn_select_dest_folder_splitter);
        destFolderText = findViewById(R.id.txt_select_dest_folder_splitter);
        clearButton = findViewById(R.id.btn_splitter_clear);
        splitButton = findViewById(R.id.btn_splitter_split);
        outputText = findViewById(R.id.txt_splitter_output);
        outputText.setMovementMethod(new ScrollingMovementMethod()); //make the outputText scrollable
        outputScroll = findViewById(R.id.sv_splitter_output);
        targetPartsInput = findViewById(R.id.edit_text_target_parts);
        // From here on every setText on this field, including the one in Clear, reruns the preview
        // logic in afterTextChanged.
        targetPartsInput.addTextChangedListener(SplitterFileIOActivity.this);

        processingFileText = findViewById(R.id.txt_file_in_proc_splitter);
        processingGif = findViewById(R.id.image_view_processing_gif_splitter);

        // Glide loads the loader drawable into the processing image view so it can animate when
        // that view is shown.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);

        progressBar = findViewById(R.id.progress_bar_splitter);

        // get saved sort by/order by preferences
        String mSortCriteria = prefs.getString("Sort_By_Order", "Name_Ascending");
        String mOrderCriteria = prefs.getString("File_Folder_Order", "Ascending");


    }

    /*
     *settings up toolbar button actions
     *not normal button action
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home arrow is handled, and it goes through onBackPressed so a running
        // split still triggers the confirmation dialog; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    //Function to show text in the given color and bold
    public static Spannable highlightText(CharSequence source, int color){
        // Both spans cover the whole text; SPAN_EXCLUSIVE_EXCLUSIVE means characters later
        // inserted at either edge don't take the color or bold, and the result can be passed
        // straight to TextView.append.
        Spannable spannable = new SpannableString(source);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    //KB, MB, GB file size formatter
    public static String formatFileSize(long size){
        String hrSize;
        // At most two fraction digits with the default locale's symbols, so 1536 bytes gives k =
        // 1.5 and the result (1.5 KB), while 1023 stays in bytes.
        DecimalFormat dec = new DecimalFormat();
        dec.setMaximumFractionDigits(2);

        double b = size;
        double k = size/1024.0;
        double m = ((size/1024.0)/1024.0);
        double g = (((size /1024.0)/1024.0)/1024.0);
        double t = ((((size /1024.0)/1024.0)/1024.0)/1024.0);

        try {
            // The first unit whose value is below 1024 wins; anything of 1024 TB or more still
            // lands in the TB branch.
            if (b < 1024.0){
                hrSize = "("+dec.format(size )+" Byte)";
            }else if (k < 1024.0){
                hrSize = "("+dec.format(k)+" KB)";
            }else if (m < 1024.0){
                hrSize = "("+dec.format(m)+" MB)";
            }else if (g < 1024.0){
                hrSize = "("+dec.format(g)+" GB)";
            }else{
                hrSize = "("+dec.format(t )+" TB)";
            }
            return hrSize;
        }catch (Exception e){
            hrSize = "("+size +" Byte";
            return hrSize;
        }

    }

    //Function to reset user values
    public void BtnSplitter_Clear_Click(View view){
        try {

            // Sizes are read before anything is reset; the checks below only skip clear calls on
            // lists that are already empty.
            int itemSize = fileItems.size();
            int fileSize = filePaths.size();

            // Setting 5 fires afterTextChanged while selectedFile is still set, which redraws the
            // preview and hides the background; the lines after it then reset the output text,
            // null the file and show the background again, so they must stay after this call.
            targetPartsInput.setText("5");
            destFolderText.setText(R.string.splitter_label_select_dest_folder);
            outputText.setText(R.string.splitter_output);
            destFolder = null;
            selectedFile = null;
            progressBar.setProgress(0);
            listBackground.setVisibility(View.VISIBLE);

            //check it's size and clear it
            if (itemSize > 0) fileItems.clear();

            //check it's size and clear it
            if (outputMap.size() > 0) outputMap.clear();

            //check it's size and clear it
            if (fileSize > 0) filePaths.clear();

        }catch (Exception ex){
            showToast(ex.getMessage());
        }
    }


    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    public final void showProcessRunningDialog(){
        // Builds a new borderless dialog on each call; tapping outside or No only dismisses it and
        // leaves the job running.
        final Dialog dialog = new Dialog(SplitterFileIOActivity.this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE); //disable default title
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//set to transparent
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);

        //find dialog layout views
        TextView dialogTitle =dialog.findViewById(R.id.title_process_running_dialog);
        Button yes= dialog.findViewById(R.id.btn_process_running_dialog_yes);
        Button no = dialog.findViewById(R.id.btn_process_running_dialog_no);
        dialogTitle.setText("Splitter process is running!");

            /* When Yes is clicked, flag the running split job to stop */
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processing = false;
                // Disabling the split button blocks a new split from being started while the
                // cancelled one stops.
                splitButton.setEnabled(false);
                showToast("Job is being canceled");
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void showFilePicker() {
        // This activity implements OnFileSelectedListener, whose onFileSelected takes the chosen
        // file and redraws the preview.
        new SingleFilePickerDialog().show(getSupportFragmentManager(), "FileIOSingleFilePickerDialog");
    }

    public void showFolderPicker() {
        // This activity implements PickerCallback, whose onPathChosen stores the chosen folder.
        FilePickerDialog.newInstance(1).show(getSupportFragmentManager(), "FileIOFolderPickerDialog");
    }


    @Override
    public void onFileSelected(ExtendedFile file, String folder) {
        try{

            //clear previous output
            outputMap.clear();
            // Clearing first means that even an invalid count leaves no data from the previous
            // file.
            filePaths.clear();

            // Stored before the count is parsed, so the file stays selected even when empty or
            // non-numeric text makes parseInt throw and the catch below shows a toast.
            selectedFile = file;

            //read target parts
            int numParts = Integer.parseInt(targetPartsInput.getText().toString());

            // The 2 to 999 range keeps the total and the index at three digits in the %03d suffix;
            // outside it only the file line and a red error are shown, and the progress bar is
            // left as it was.
            if (numParts < 2 || numParts > 999){
                outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");
                int errorColor = Color.parseColor("#FF4017");
                outputText.append(highlightText("Target parts should be 2 - 999",errorColor));

            } else {

                listBackground.setVisibility(View.INVISIBLE);
                // The maximum is the part count, and progress restarts at zero for the new
                // preview.
                progressBar.setMax(numParts);
                progressBar.setProgress(0);

                outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");

                //all parts get the floor size, the last part takes the rest
                double partSize = selectedFile.length();

                // Example: a 1003-byte file in 5 parts gives floor(200.6) = 200 for parts 1 to 4
                // and 1003 - 4 * 200 = 203 for part 5, so the sizes add up to the file length; a
                // 3-byte file in 5 parts gives 0 for the first four and 3 for the last.
                double floorPartsLength = Math.floor(partSize / numParts);
                double modPartSize = partSize - ((numParts - 1) * floorPartsLength);
                for (int i = 1; i <= numParts; i++) {
                    //TxxxPyyy - xxx is total parts, yyy is part number
                    String fileExt;
                    // For 5 parts and i = 2 this gives T005P002, appended directly to the full
                    // file name, as in data.binT005P002.
                    fileExt = "T" + String.format("%03d", numParts) +
                            "P" + String.format("%03d", i);

                    //add part name and size to output
                    if (i != numParts)
                        outputText.append(selectedFile.getName() + fileExt + "\t " + formatFileSize((long) floorPartsLength) + "\n");
                    else
                        outputText.append(selectedFile.getName() + fileExt + "\t " + formatFileSize((long) modPartSize) + "\n");
                }
                //OutputText
                int processingColor = Color.parseColor("#2196F3");
                Spannable procText = highlightText("\n --> Hit the Split button to start splitting file", processingColor);
                outputText.append(procText);

                outputText.append("\n\n");

            }

        }catch (Exception ex){
            showToast(ex.getMessage());
        }
    }


    /**
     * Opens the picker directly below Android 6.0 or once read permission is granted (-0 is 0, the
     * value of PERMISSION_GRANTED); only read permission gates this branch.
     */
    public void BtnSplitter_SelectFile_Click(View view) {
        //begin check version and permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != -0) {

            // Collects only the permissions still missing, so the request never asks again for one
            // already granted; request code 96857 ties the answer to the file-picker case in
            // onRequestPermissionsResult.
            ArrayList <String> perNeeded = new ArrayList<String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    perNeeded.add(permission);
                }
            }

            // Check if we should show an explanation
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //Show permission explanation dialog...
                AlertDialog.Builder builder = new AlertDialog.Builder(SplitterFileIOActivity.this);
                // When the system asks for an explanation first, this dialog's OK listener
                // receives the missing list and Cancel goes to a dismiss listener; otherwise the
                // request is made at once.
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and processing files");
                builder.setPositiveButton("ok", new RequestSplitterPermissionsListener(this, perNeeded));
                builder.setNegativeButton("cancel", new SplitterFilePermissionDismissListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                //Request the permission...
                requestPermissions(perNeeded.toArray(new String[perNeeded.size()]), 96857);
            }

        } else {
            //normal task when permission exist
            showFilePicker();
        }
    }

    /**
     * Same flow as the file button, but OK uses PermissionRequestListener, Cancel uses the folder
     * dismiss listener, and request code 96863 leads to the folder picker.
     */
    public void BtnSplitter_SelectFolder_Click(View view) {
        //begin check version and permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ArrayList <String> perNeeded = new ArrayList<String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    perNeeded.add(permission);
                }
            }

            // Check if we should show an explanation
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //Show permission explanation dialog...
                AlertDialog.Builder builder = new AlertDialog.Builder(SplitterFileIOActivity.this);
                builder.setTitle("Permission needed");
                builder.setMessage("This permission is needed for selecting and renaming files");
                builder.setPositiveButton("ok", new PermissionRequestListener(this, perNeeded));
                builder.setNegativeButton("cancel", new SplitterFolderPermissionDismissListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                //Request the permission...
                requestPermissions(perNeeded.toArray(new String[perNeeded.size()]), 96863);
            }
        } else {
            //normal task when permission exist
            showFolderPicker();
        }
    }

    @Override
    public void onBackPressed() {
        // While a split runs, the confirmation dialog replaces leaving; otherwise normal back
        // handling finishes the activity.
        if(processing){
            showProcessRunningDialog();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onPathChosen(ExtendedFile file, String folder) {
        // The chosen folder replaces the default of the source file's parent when the split
        // starts; the folder string is only displayed.
        destFolder = file;
        destFolderText.setText(folder);
    }

    public void BtnSplitter_Split_Click(View view) {

        // isEmpty becomes true only for an out-of-range count, and then stops the task from
        // starting.
        boolean isEmpty = false;

        if (selectedFile != null) {
            if (processing) {
                showProcessRunningDialog();
            } else {

                String targetParts = targetPartsInput.getText().toString();
                // This default of 2 never reaches the task, because an empty field returns early
                // and a parsed value overwrites it.
                int numParts = 2;

                if (!targetParts.equals("")) {
                    // A count too long for an int gets the text watcher's toast instead of a crash.
                    try {
                        numParts = Integer.parseInt(targetParts);
                    } catch (NumberFormatException ex) {
                        showToast(ex.getMessage());
                        return;
                    }

                    // Same range check and error output as the preview, run again because the
                    // field can change after the preview was drawn.
                    if (numParts < 2 || numParts > 999) {
                        outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");
                        int errorColor = Color.parseColor("#FF4017");
                        outputText.append(highlightText("Target parts should be 2 - 999", errorColor));
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }
                } else {
                    showToast("No target parts selected");
                    return;
                }

                // start split task when target parts are valid
                if (!isEmpty) {

                    // With no picked folder the parts go next to the source file, and
                    // requireNonNull throws NullPointerException if that file has no parent. The
                    // value is kept in the field, so later splits reuse it until Clear or a new
                    // folder pick.
                    if (this.destFolder == null) { //use the selected file's folder by default
                        File parentFileOfSelectedFile = selectedFile.getParentFile();
                        String destPath = Objects.requireNonNull(parentFileOfSelectedFile).getAbsolutePath();
                        destFolder = new ExtendedFile(destPath);
                    }

                    // Local copies hand the task the references current at this moment, so later
                    // changes to the fields don't change which file or folder it was created with.
                    ExtendedFile destFolder = this.destFolder;
                    ExtendedFile inFile = selectedFile;

                    //update UI for split start
                    uiHandler.post(new SplitterStartUiRunnable(SplitterFileIOActivity.this));

                    //Background work
                    processing = true;

                    // The start runnable was only queued, so it runs on the main thread after this
                    // click handler returns, when processing is already true and the thread has
                    // started.
                    FileSplitTask fileSplitUtil = new FileSplitTask(this, inFile, numParts, destFolder);
                    // The task receives this activity along with the file, count and folder; the
                    // thread is started and no reference to it is kept.
                    new Thread(fileSplitUtil).start();
                }
            }
        } else {
            // Without a file nothing runs, so the flag is cleared and a short snackbar asks the
            // user to pick one.
            processing = false;

            Snackbar.make(findViewById(android.R.id.content), "Please select a file first", Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        try{
            // Runs on every change, including setText from Clear; with no file it only shows a
            // prompt, so typing before picking a file changes no other state.
            if (selectedFile != null) {

                // Empty text gets its own warning because parseInt would throw on it.
                if (s.toString().equals("")) {
                    outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");
                    int warningColor = Color.parseColor("#FFFF0000");
                    outputText.append(highlightText("Please insert number of target parts", warningColor));
                } else {
                    // Non-numeric text, or a number too large for an int, throws
                    // NumberFormatException here, and the catch below turns it into a toast.
                    int numParts = Integer.parseInt(s.toString());

                    if (numParts < 2 || numParts > 999) {
                        outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");
                        int errorColor = Color.parseColor("#FF4017");
                        outputText.append(highlightText("Target parts should be 2 - 999", errorColor));
                    } else {
                        // Draws the same preview as onFileSelected, so the two must stay in step
                        // if the naming or size rule changes.
                        listBackground.setVisibility(View.INVISIBLE);

                        //setting progressbar
                        progressBar.setMax(numParts);
                        progressBar.setProgress(0);

                        //target paths list
                        outputText.setText("File Path: " + selectedFile.getAbsolutePath() + "\t " + formatFileSize(selectedFile.length()) + "\n\n");

                        //all parts get the floor size, the last part takes the rest
                        double partSize = selectedFile.length();

                        double floorPartsLength = Math.floor(partSize / numParts);
                        double modPartSize = partSize - ((numParts - 1) * floorPartsLength);
                        for (int i = 1; i <= numParts; i++) {
                            //TxxxPyyy - xxx is total parts, yyy is part number
                            String fileExt;
                            fileExt = "T" + String.format("%03d", numParts) +
                                    "P" + String.format("%03d", i);

                            //add part name and size to output
                            if (i != numParts)
                                outputText.append(selectedFile.getName() + fileExt + "\t " + formatFileSize((long) floorPartsLength) + "\n");
                            else
                                outputText.append(selectedFile.getName() + fileExt + "\t " + formatFileSize((long) modPartSize) + "\n");
                        }

                        int processingColor = Color.parseColor("#2196F3");
                        Spannable procText = highlightText("\n --> Hit the Split button to start splitting file", processingColor);
                        outputText.append(procText);

                        outputText.append("\n\n");
                    }
                }
            } else {
                outputText.setText("Please select a file");
            }
        }catch (Exception ex){
            showToast(ex.getMessage());}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try{
            // Only grantResults[0], the first permission in the request, decides whether the
            // picker opens; a denial shows a toast with the app name, and any other request code
            // falls through the switch and does nothing.
            switch (requestCode) {
                case 96857: { //select file request
                    // If request is canceled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission granted
                        showFilePicker();
                    } else {
                        // permission denied...
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }case 96863: { //select folder request
                    // If request is canceled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission granted
                        showFolderPicker();
                    } else {
                        // permission denied...
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }catch (Exception e){
            showToast(e.getMessage());
        }
    }
}
