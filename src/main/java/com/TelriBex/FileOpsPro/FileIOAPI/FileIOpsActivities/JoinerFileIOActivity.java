/*
 * Lets the user pick the numbered parts of a split file, checks that they form a complete set and
 * appends them in name order into one new output file. onFilesSelected parses each name's
 * "T###P###" suffix and stores the list in selectedFiles only when the count, the name lengths and
 * the part numbers all agree. BtnJoiner_Join_Click picks a destination folder, derives the output
 * name with createOutputFile and hands off to joinFiles. joinFiles copies the parts on a
 * background thread and posts progress to the UI through handlers. The volatile joining flag is
 * shared by that thread, the back button and the cancel dialog, and it is how a running join is
 * stopped between parts.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.filepicker.FilePickerDialog;
import app.filepicker.MultiFilePickerDialog;
import app.filepicker.SorterDialog;
import app.fileio.actions.DismissJoinerListener;
import app.fileio.actions.JoinerDismissDialogListener;
import app.fileio.actions.JoinerFinishRunnable;
import app.fileio.actions.JoinerStartRunnable;
import app.fileio.actions.RequestJoinerPermissionsListener;
import app.fileio.actions.RequestJoinerWritePermissionListener;
import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.R;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Joins files
 */
public class JoinerFileIOActivity extends AppCompatActivity implements MultiFilePickerDialog.SelectionListener, FilePickerDialog.PickerCallback {
    /**
     * Set by joinFiles, cleared by the cancel dialog's Yes button, and read by the worker thread
     * before each part. Volatile, so the worker sees a cancel made on the UI thread.
     */
    public volatile boolean joining;
    /**
     * The ordered parts to join. It is replaced only when onFilesSelected accepts a complete set,
     * and emptied by Clear.
     */
    public ArrayList<ExtendedFile> selectedFiles;
    public ArrayList<String> fileNames;
    /**
     * Null means "next to the first part". BtnJoiner_Join_Click fills it from the first part's
     * parent, and after that it keeps this value until Clear or a new folder pick.
     */
    public ExtendedFile destFolder;
    /**
     * Only the entries not yet granted are requested, in both select-button handlers.
     */
    public String[] storagePermissions ={"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
    public Button selectFolderButton,selectFilesButton,joinButton,clearButton;
    public TextView destFolderText, outputText;
    public ImageView listBackgroundView,processingGifView;
    public ScrollView outputScrollView;
    public TextView processingFileText;
    public ProgressBar progressBar;
    /**
     * Keyed by part name in insertion order. Only the first error for a given name is stored.
     */
    public Map<String,String> errorMessages;
    /**
     * Both handlers are created in onCreate without a looper, so both run their posts on the main
     * thread. That is why the worker thread can post view updates through either one.
     */
    public Handler mainHandler, workerHandler;
    /**
     * Counts parts handled in the current join and is used directly as the progress bar value. The
     * progress bar maximum is the number of selected files.
     */
    public int processedCount;
    public SharedPreferences preferences;
    @Override
    public void onBackPressed() {
        // While a join is running, Back asks for confirmation instead of leaving, so the worker
        // thread is not left writing with no screen to report to.
        if (joining){
            showProcessRunningDialog();
        }else {
            super.onBackPressed();

        }
    }

    /**
     * Theme and window flags are applied before super.onCreate and setContentView, because a theme
     * set after the layout is inflated would not style it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        errorMessages = new LinkedHashMap<>();
        mainHandler = new Handler();
        workerHandler = new Handler();
        processedCount = 0;
        joining = false;
        destFolder = null;
        preferences = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Only 0 to 3 select a theme. Any other stored value leaves the manifest theme in place.
        int themeNum = preferences.getInt("Theme_Num",0);
        if (themeNum == 0) setTheme(R.style.AppTheme);
        else if (themeNum == 1) setTheme(R.style.PurpleLightTheme);
        else if (themeNum == 2) setTheme(R.style.DarkTheme);
        else if (themeNum == 3) setTheme(R.style.EleganceTheme);
        boolean fullScreen = preferences.getBoolean("Full_Screen", false);
        // Each branch sets one of the two window flags and clears the other, so a flag left over
        // from the opposite setting cannot override the preference.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joiner);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.joiner_activity_title);

        listBackgroundView = findViewById(R.id.list_bg_joiner);
        selectedFiles = new ArrayList<>();
        fileNames = new ArrayList<>();
        selectFilesButton = findViewById(R.id.btn_select_joiner);
        selectFolderButton= findViewById(R.id.btn_select_dest_folder_joiner);
        destFolderText = findViewById(R.id.txt_select_dest_folder_joiner);
        clearButton = findViewById(R.id.btn_joiner_clear);
        joinButton = findViewById(R.id.btn_joiner_join);
        outputText = findViewById(R.id.txt_joiner_output);
        // Lets the log text scroll, since every file name and part result is appended to it.
        outputText.setMovementMethod(new ScrollingMovementMethod());
        outputScrollView = findViewById(R.id.sv_joiner_output);
        processingFileText = findViewById(R.id.txt_file_in_proc_joiner);
        processingGifView = findViewById(R.id.image_view_processing_gif_joiner);
        // Loads the animated loading drawable into the processing indicator.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGifView);
        progressBar = findViewById(R.id.progress_bar_joiner);
        preferences.getString("Sort_By_Order", "Name_Ascending");
        preferences.getString("File_Folder_Order", "Ascending");
    }

    /**
     * Resets the screen to its initial state: the default labels, no destination folder (so the
     * next join falls back to the first part's folder), progress at 0, and empty file and error
     * lists. It does not touch joining, so a running join keeps running.
     */
    public void BtnJoiner_Clear_Click(View view) {
        try{
            int selectedSize = selectedFiles.size();
            int fileNameSize = fileNames.size();
            destFolderText.setText(R.string.joiner_label_select_dest_folder);
            outputText.setText(R.string.joiner_output);
            destFolder = null;
            progressBar.setProgress(0);
            listBackgroundView.setVisibility(View.VISIBLE);
            // With selectedFiles empty, a later Join press shows the "select your files first"
            // snackbar.
            if (selectedSize>0) selectedFiles.clear();
            if (errorMessages.size()>0) errorMessages.clear();
            if (fileNameSize>0) fileNames.clear();

        }catch (Exception e){
            showToast(e.getMessage());
        }
    }


    /**
     * Starts a join only when a validated set exists and no join is running. If a join is running,
     * it opens the cancel dialog instead.
     */
    public void BtnJoiner_Join_Click(View view) {
        try{
            if (selectedFiles.size() > 0){
                if (joining){
                    showProcessRunningDialog();
                }else {
                    ExtendedFile targetFile;
                    if (destFolder != null){
                        // The first part in the sorted list supplies the output name, for example
                        // "video.mp4T003P001" gives "video.mp4".
                        targetFile = createOutputFile(destFolder,selectedFiles.get(0));
                    }else {
                        File firstFile= selectedFiles.get(0);
                        File parentFile = firstFile.getParentFile();
                        // With no folder picked, the output goes beside the parts. The folder is
                        // stored in destFolder, so later joins reuse it until Clear.
                        destFolder = new ExtendedFile(Objects.requireNonNull(parentFile).getAbsolutePath());
                        targetFile = createOutputFile(destFolder, selectedFiles.get(0));
                    }
                    joinFiles(targetFile);
                }
            }else {
                joining = false;
                Snackbar.make(findViewById(android.R.id.content), "Please select your files first", Snackbar.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            // For example, createOutputFile's IOException about altered names ends up here and is
            // appended to the log in red.
            outputText.append(makeBoldColored(e.getMessage(),Color.parseColor("#FF4017")));
            outputText.append("\n\n");
        }
    }

    /**
     * Appends every part in selectedFiles, in list order, to targetFile on a new thread, then
     * posts JoinerFinishRunnable with whether the run was still active at the end. The caller must
     * pass a file that already exists and is empty, as createOutputFile returns, because every
     * write appends.
     */
    public final void joinFiles(final ExtendedFile targetFile) {
        // Posted to the main queue, so it runs after this method returns, by which time joining is
        // already true.
        mainHandler.post(new JoinerStartRunnable(this));
        joining = true;
        try{
            Thread joinerThread = new Thread (new Runnable() {
                @Override
                public void run() {
                    // Reads the field directly, so the list must not be replaced while the thread
                    // runs. onFilesSelected replaces it only when accepting a new set.
                    for (final ExtendedFile file : selectedFiles) {
                        final String name = file.getName();
                            // Runs on the main thread even though it is posted from the worker,
                            // because workerHandler was created on the main thread.
                            workerHandler.post(new Runnable() {
                                @Override
                                public void run(){
                                    processingFileText.setText(AppHelpers.newBuilder("Processing ").append(name).toString());
                                }
                            });
                        try{
                            // Cancel is checked once per part. A part already being copied
                            // finishes, and later parts are skipped, but they are still counted
                            // and reported as done.
                            if (joining) {
                                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                                FileOutputStream fileOutputStream = null;

                                // Copies in 1 MiB chunks, so memory use does not depend on part
                                // size.
                                byte[] buffer = new byte[1048576];
                                try {
                                    // Opened in append mode for each part, so part N's bytes
                                    // follow part N-1's in the target.
                                    fileOutputStream = new FileOutputStream(targetFile,true);
                                    //write joined file
                                    int len;
                                    // read returns -1 at end of stream. A read of 0 bytes also
                                    // ends the copy for this part.
                                    while ((len = inputStream.read(buffer)) > 0) {
                                        fileOutputStream.write(buffer, 0, len);
                                    }
                                } finally {
                                    // Closing in finally releases both streams even when the open,
                                    // a read, a write or the flush fails, so the next part can
                                    // reopen the target.
                                    inputStream.close();
                                    if (fileOutputStream != null) {
                                        try {
                                            fileOutputStream.flush();
                                        } finally {
                                            fileOutputStream.close();
                                        }
                                    }
                                }

                            }
                        }catch (Exception e){
                            // A BadPaddingException gets a fixed text, and every other branch of
                            // the chain uses the exception's own message.
                            String fileName = file.getName();
                            String message = AppHelpers.newBuilder("\nError: ").append(e instanceof IOException||(Object) e instanceof OutOfMemoryError
                                    || e instanceof InvalidAlgorithmParameterException|| e instanceof InvalidKeyException||
                                    e instanceof IllegalBlockSizeException|| e instanceof InvalidKeySpecException
                                    || e instanceof NoSuchAlgorithmException|| e instanceof NoSuchPaddingException||
                                    e instanceof IllegalArgumentException ?
                                    e.getMessage():
                                    e instanceof BadPaddingException ? "Incorrect password or encrypted file is altered": e instanceof RuntimeException ? e.getMessage():
                                            e.getMessage()).toString();
                            // Keeps the first error if two parts share a name.
                            if (!errorMessages.containsKey(fileName)){
                                errorMessages.put(fileName,message);
                            }
                        }
                        final String partName = file.getName();
                        // Counts failed and skipped parts too, so the bar reaches its maximum
                        // whenever the loop ends.
                        processedCount++;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                outputText.append(partName + " Done processing part\n");
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }

                    // True if the loop finished without a cancel, false if the user cancelled
                    // during the run.
                    final boolean status = joining;

                    mainHandler.post(new JoinerFinishRunnable(JoinerFileIOActivity.this,status));
                }
            });
            joinerThread.start();
        }catch (Exception e){
            showToast(e.getMessage());
        }

    }

    /**
     * The chosen files come back through onFilesSelected.
     */
    public void showFilePickerDialog() {
        MultiFilePickerDialog dialog = new MultiFilePickerDialog();
        dialog.show(getSupportFragmentManager(), "FileIOPickerDialog");
    }


    /**
     * Checks that the received files form a complete set of split parts;
     * when they do, they are kept as the files to join.
     * @param files received files
     */
    @Override
    public void onFilesSelected(ArrayList<ExtendedFile> files) {
        if (files.size() > 0) {
            // Sorting by name puts P001 first, and the first file then sets the reference name
            // length, the T count and the output name.
            Collections.sort(files, new SorterDialog.FileComparator("Name_Ascending"));
            // Join stays disabled and red unless the whole set passes every check below.
            joinButton.setEnabled(false);
            joinButton.setTextColor(Color.RED);
            errorMessages.clear();
            fileNames.clear();
            listBackgroundView.setVisibility(View.INVISIBLE);
            progressBar.setMax(files.size());
            progressBar.setProgress(0);
            outputText.setText("");
            // Every other name must have this same length. This catches extra characters before
            // the suffix.
            int length = files.get(0).getName().length();
            File firstFile = files.get(0);
            int maxSize;
            // For a name ending "T003P001", the match is "T003P001", characters 1 to 3 give "003",
            // and maxSize is 3.
            Pattern namePatternForSize = Pattern.compile("T[0-9]{3}P[0-9]{3}$");
            Matcher matcherForSize = namePatternForSize.matcher(firstFile.getName());
            if (matcherForSize.find()){
                String firstMaxSegment = matcherForSize.group().substring(1,4);
                maxSize = Integer.parseInt(firstMaxSegment);
            }
            else {
                // -1 never equals a list size, so a first name without the suffix always lands in
                // the mismatch message.
                maxSize = -1;
            }
            int likeLength = 0;
            int patternLevelError = 0;
            ArrayList<Integer> partNumbers = new ArrayList<>();
            ArrayList<Integer> missingNumbers = new ArrayList<>();
            // For "video.mp4T003P002", the match "P002" gives part number 2. A name without this
            // ending counts as a pattern error.
            Pattern namePattern = Pattern.compile("P[0-9]{3}$");
            int lastPartNumber = 0;
            for (ExtendedFile file : files) {
                outputText.append(file.getName() + "\n");
                if (file.getName().length() != length) likeLength++;
                Matcher matcher = namePattern.matcher(file.getName());
                if (matcher.find()){
                    partNumbers.add(Integer.parseInt(matcher.group().substring(1)));
                }
                else patternLevelError +=1;
            }
            // A single file is rejected even if its T count is 1.
            if (files.size() == 1) {
                outputText.append(makeBoldColored("\nYou selected only one file",Color.parseColor("#FF4017")));
                outputText.append("\n");
            } else if(maxSize == files.size()){
                if (likeLength == 0 && patternLevelError==0){
                    // The highest part number sets the size of the presence table. For example,
                    // with T003 and parts P001, P002 and P004, the table has 4 slots, slot 3
                    // stays 0 and "Missing: P003" is reported.
                    lastPartNumber = Collections.max(partNumbers);
                    int lastPartId = lastPartNumber-1;
                    int arraySize = lastPartId + 1;
                    int[] numberArray = new int[arraySize];
                    for (int num : partNumbers){
                        // Part n marks slot n-1. Repeated numbers mark the same slot.
                        numberArray[num-1] = 1;
                    }
                    int countOfMissing = 0;
                    for (int i =0 ;i< arraySize; i++){
                        if (numberArray[i] == 0) {
                            countOfMissing++;
                            missingNumbers.add(i+1);
                        }

                    }

                    if (countOfMissing > 0) {
                        outputText.append("\n");
                        for (Integer missingNumber : missingNumbers) {
                            outputText.append(makeBoldColored(AppHelpers.concat("Missing: ",AppHelpers.newBuilder("P").append(String.format("%03d", missingNumber)).toString()), Color.parseColor("#FF4017")));
                            outputText.append("\n");
                        }
                    }else {
                        // Only a set with no gaps becomes the join list, and Join is re-enabled.
                        selectedFiles = files;
                        outputText.append(makeBoldColored("\n --> Hit the Join button to start joining files", Color.parseColor("#2196F3")));
                        joinButton.setEnabled(true);
                        // Resolves the theme's button text colour through the attribute, so the
                        // re-enabled button matches the current theme rather than staying red.
                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.buttonTextColor,typedValue,true);
                        int colorInt = ContextCompat.getColor(this,typedValue.resourceId);
                        joinButton.setTextColor(colorInt);
                    }

                }else {
                  if (likeLength > 0) {
                      outputText.append(makeBoldColored("\n You have file(s) with different name length", Color.parseColor("#FF4017")));
                  }
                  if (patternLevelError>0) {
                      outputText.append(makeBoldColored("\n You have " + patternLevelError + " file(s) with invalid name pattern", Color.parseColor("#FF4017")));
                  }
                }
            }else {
                // Also shown when the first name has no T###P### suffix, since maxSize is then -1.
                outputText.append(makeBoldColored("\nNumber of selected files do not match number of target parts\nAnd / Or file names have been altered",Color.parseColor("#FF4017")));
                outputText.append("\n");
            }
            outputText.append("\n\n");
        } else {
            Toast.makeText(this, "No file(s) selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the whole text in one colour and bold. The exclusive flags keep the spans from growing
     * onto text inserted at either edge.
     */
    public static Spannable makeBoldColored(CharSequence text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Confirms cancelling a running join. Yes only clears joining, so the worker stops after the
     * part it is copying. No leaves the join running.
     */
    public final void showProcessRunningDialog() {
        Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);
        TextView titleText = dialog.findViewById(R.id.title_process_running_dialog);
        titleText.setText("Joiner process is running!");
        Button yesBtn = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joining = false;
                // Join stays disabled after a cancel until a new set is accepted in
                // onFilesSelected.
                joinButton.setEnabled(false);
                showToast("Job is being canceled");
                dialog.dismiss();
            }
        });
        Button noBtn = dialog.findViewById(R.id.btn_process_running_dialog_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void showToast(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the output file in folder from the part's name up to its last "T", then creates it
     * empty. Throws IOException if the name has no "T" at all.
     */
    public final ExtendedFile createOutputFile(ExtendedFile folder, ExtendedFile file) throws IOException {
        String filePath = file.getName();
        // The last "T" is used, so a "T" earlier in the original name is kept. For example,
        // "Trip.mp4T002P001" gives "Trip.mp4".
        int index = filePath.lastIndexOf("T");
        if (index == -1) throw new IOException("Files names have been altered, Please make sure you select the files split with FileOps Splitter");
        String fileName = filePath.substring(0,index);
        ExtendedFile targetFile = new ExtendedFile(folder, fileName);
        int count=  0;
        // An existing file is never overwritten. A counter prefix is added to the original
        // name, so the names go video.mp4, 0_video.mp4, 1_video.mp4.
        while (targetFile.exists()){
            fileName =  count + "_" + filePath.substring(0,index);
            targetFile = new ExtendedFile(folder, fileName);
            count++;
        }
        // Creating the empty file here means joinFiles can append from the very first part.
        targetFile.createNewFile();
        return targetFile;
    }

    /**
     * Opens the file picker at once when the OS needs no runtime permission or read access is
     * already granted. Otherwise it requests only the missing storage permissions, with request
     * code 96857, and shows a rationale dialog first when the system asks for one.
     */
    public void BtnJoiner_SelectFiles_Click(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String>  storagePermissionsList = new ArrayList<>();
                for (String storagePerm : storagePermissions){
                    if (ContextCompat.checkSelfPermission(this, storagePerm) != PackageManager.PERMISSION_GRANTED){
                        storagePermissionsList.add(storagePerm);
                    }
                }
                // The rationale check is made for the write permission, even though the condition
                // above tested read.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission needed");
                    builder.setMessage("This permission is needed for selecting and processing files");
                    DialogInterface.OnClickListener listener = new RequestJoinerPermissionsListener(this,storagePermissionsList);
                    builder.setPositiveButton("ok", listener);
                    DialogInterface.OnClickListener denyListener = new DismissJoinerListener(this);
                    builder.setNegativeButton("cancel", denyListener);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    requestPermissions(storagePermissionsList.toArray(new String[storagePermissionsList.size()]), 96857);
                }
            } else {
                showFilePickerDialog();
            }
        }else {
            showFilePickerDialog();
        }
    }

    /**
     * Works like the file selection handler, but leads to the folder picker and uses request code
     * 96863, so the result handler can tell the two requests apart.
     */
    public void BtnJoiner_SelectFolder_Click(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String>  storagePermissionsList = new ArrayList<>();
                for (String storagePerm : storagePermissions){
                    if (ContextCompat.checkSelfPermission(this, storagePerm) != PackageManager.PERMISSION_GRANTED){
                        storagePermissionsList.add(storagePerm);
                    }
                }
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission needed");
                    builder.setMessage("This permission is needed for selecting and renaming files");
                    DialogInterface.OnClickListener listener = new RequestJoinerWritePermissionListener(this,storagePermissionsList);
                    builder.setPositiveButton("ok", listener);
                    DialogInterface.OnClickListener denyListener = new JoinerDismissDialogListener(this);
                    builder.setNegativeButton("cancel", denyListener);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    requestPermissions(storagePermissionsList.toArray(new String[storagePermissionsList.size()]), 96863);
                }
            } else {
                showFolderPickerDialog();
            }
        }else{
            showFolderPickerDialog();
        }

    }

    public void showFolderPickerDialog() {
        FilePickerDialog dialog = FilePickerDialog.newInstance(1);
        dialog.show(getSupportFragmentManager(), "FileIOFolderPickerDialog");
    }

    /**
     * Folder picker callback. The picked folder is used by the next join, and its path replaces
     * the label.
     */
    @Override
    public void onPathChosen(ExtendedFile extendedFile, String path) {
        destFolder = extendedFile;
        destFolderText.setText(path);
    }

    /**
     * The action bar's up arrow goes through onBackPressed, so it asks for confirmation during a
     * join too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reopens the picker that asked for permission, telling the two apart by request code, when
     * the first result is granted. Otherwise it shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == 96857) {
                // Only the first result is checked. That is the first permission still missing
                // when the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission has been granted.
                    showFilePickerDialog();
                } else {
                    //Permission not granted
                    Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                }
            }else if (requestCode == 96863) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFolderPickerDialog();
                } else {
                    //Permission not granted
                    Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }
}
