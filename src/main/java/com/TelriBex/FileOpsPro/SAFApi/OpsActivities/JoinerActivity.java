/*
 * Reassembles a set of split part files into one document through the Storage Access Framework,
 * and checks that the set is complete before allowing the join. The select buttons first check
 * storage permissions, then open a file picker or folder picker; the result of each permission
 * request is routed back to the matching picker by its request code. onFilesSelected sorts and
 * validates the picked parts by their T###P### name suffix, and it is the only code that fills
 * selectedFiles and enables the Join button. The Join button creates the output document, and
 * startJoin appends every part to it on a background thread, posting progress to the main thread.
 * The volatile joining flag is shared between that thread, the cancel dialog and the back
 * handling, while destFile, errors and doneCount carry state between the calls.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.bumptech.glide.Glide;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.ContextCompat;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.model.FileItem;
import app.solraren.DocFilePickerDialog;
import app.solraren.FolderPickerDialog;
import app.solraren.SorterDialog;
import app.file.dialogs.JoinerCancelListener;
import app.file.dialogs.JoinerDismissListener;
import app.file.dialogs.JoinerFinishTask;
import app.file.dialogs.JoinerPermissionListener;
import app.file.dialogs.JoinerStartTask;
import app.file.dialogs.JoinerStoragePermissionListener;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class JoinerActivity extends AppCompatActivity implements DocFilePickerDialog.PickerCallback,
        FolderPickerDialog.OnFolderSelectedListener {

    // UI Vars
    public Button selectFilesButton, clearButton, joinButton, selectFolderButton;
    public ScrollView outputScroll;
    public TextView destFolderLabel, outputText, fileInProcessText;
    public ImageView listBackground, processingGif;

    public ProgressBar progressBar;
    /**
     * Both handlers are created during construction on the main thread, so the no-argument Handler
     * binds to the main looper and every runnable posted from the worker thread, through either
     * handler, runs on the UI thread.
     */
    public Handler uiHandler = new Handler();
    public Handler workHandler = new Handler();

    // Process Vars
    public int doneCount = 0;
    /**
     * Set to true by startJoin and to false by the cancel dialog; the worker thread reads it
     * before each part, so it is volatile to make a cancel visible across threads.
     */
    public volatile boolean joining = false;
    public SharedPreferences prefs;
    public ArrayList<FileItem> selectedFiles;
    public ArrayList<String> selectedNames;
    /**
     * Destination folder chosen in the folder picker, or filled in with the first part's parent on
     * the first join if none was chosen; a Clear resets it to null.
     */
    public FileItem destFile = null;
    /**
     * Keyed by part name and kept in insertion order, so the first error recorded for a part is
     * kept and parts appear in the order they failed.
     */
    public Map<String, String> errors = new LinkedHashMap<>();

    // Permissions
    public String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_PERMISSION_FILE = 78231;
    private static final int REQUEST_PERMISSION_FOLDER = 78463;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Init Prefs
        prefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // The theme must be applied before super.onCreate and setContentView inflate any views; a
        // stored value outside 0 to 3 applies none of these styles.
        int L_Theme_Num = prefs.getInt("Theme_Num", 0);
        if(L_Theme_Num == 0){
            setTheme(R.style.AppTheme);
        }else if(L_Theme_Num == 1){
            setTheme(R.style.PurpleLightTheme);
        }else if(L_Theme_Num == 2){
            setTheme(R.style.DarkTheme);
        }else if(L_Theme_Num == 3) {
            setTheme(R.style.EleganceTheme);
        }


        // Full Screen Management
        boolean fullscreenState = prefs.getBoolean("Full_Screen", false);
        // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are toggled as a pair, so only one of the
        // two is ever set on the window.
        if (fullscreenState){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams. FLAG_FORCE_NOT_FULLSCREEN);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams. FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joiner);

        // requireNonNull makes a theme without an action bar fail here at start-up, not later when
        // the Up button is used.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); // add up button
        setTitle(R.string.joiner_activity_title);


        listBackground = findViewById(R.id.list_bg_joiner);

        // init Arraylists
        selectedFiles = new ArrayList<>();
        selectedNames = new ArrayList<>();

        // UI Controls Initialization
        selectFilesButton = findViewById(R.id.btn_select_joiner);
        selectFolderButton = findViewById(R.id.btn_select_dest_folder_joiner);
        destFolderLabel = findViewById(R.id.txt_select_dest_folder_joiner);
        clearButton = findViewById(R.id.btn_joiner_clear);
        joinButton = findViewById(R.id.btn_joiner_join);
        outputText = findViewById(R.id.txt_joiner_output);
        outputText.setMovementMethod(new ScrollingMovementMethod()); // Make output text scrollable
        outputScroll = findViewById(R.id.sv_joiner_output);

        // Processing indicator
        fileInProcessText = findViewById(R.id.txt_file_in_proc_joiner);
        processingGif = findViewById(R.id.image_view_processing_gif_joiner);
        // Glide animates the loader drawable into the processing indicator, which a plain
        // ImageView would show as a still frame.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);

        // Progress bar Initialization
        progressBar = findViewById(R.id.progress_bar_joiner);

        prefs.getString("Sort_By_Order","Name_Ascending");
        prefs.getString("File_Folder_Order","Ascending");
    }

    public void BtnJoiner_SelectFiles_Click(View v) {
        // Runtime permissions exist only from API 23; below that the install-time grant is enough
        // and the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the read permission is tested to decide whether to ask; if it is missing, both
            // storage permissions are checked and each one not yet granted is collected into the
            // request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Array to store list of needed runtime permissions
                ArrayList<String> permsList = new ArrayList<>();

                for (String perm: this.storagePermissions) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                        permsList.add(perm);
                }

                // Explain needed permissions
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle("Permission needed");
                    adb.setMessage("This permission is needed for selecting and processing files");
                    adb.setPositiveButton("ok", new JoinerPermissionListener(this,permsList));
                    adb.setNegativeButton("cancel", new JoinerDismissListener(this));
                    adb.create().show();

                    // Ask permissions
                } else {
                    // REQUEST_PERMISSION_FILE routes the result in onRequestPermissionsResult back
                    // to the file picker.
                    requestPermissions(permsList.toArray(new String[permsList.size()]), REQUEST_PERMISSION_FILE);
                }

            } else {
                showFilePicker();
            }
        } else {
            showFilePicker();
        }
    }

    /**
     * Follows the same permission flow as the file button, but uses its own dialog listeners and
     * REQUEST_PERMISSION_FOLDER, so a grant opens the folder picker.
     */
    public void BtnJoiner_SelectFolder_Click(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Array to store list of needed runtime permissions
                ArrayList<String> permsList = new ArrayList<>();
                for (String perm : storagePermissions) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                        permsList.add(perm);
                }
                // Explain needed permissions
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle("Permission needed");
                    adb.setMessage("This permission is needed for selecting and renaming files");
                    adb.setPositiveButton("ok", new JoinerStoragePermissionListener(this,permsList));
                    adb.setNegativeButton("cancel", new JoinerCancelListener(this));
                    adb.create().show();

                    // Ask permissions
                } else {
                    requestPermissions(permsList.toArray(new String[permsList.size()]), REQUEST_PERMISSION_FOLDER);
                }

            } else {
                showFolderPicker();
            }
        } else {
            showFolderPicker();
        }
    }

    /**
     * Returns the screen to its initial state: the destination label and output text go back to
     * their resource strings, the destination, errors and selections are emptied, and the list
     * background shows again.
     */
    public  void BtnJoiner_Clear_Click(View v){
        try{
            int selectedFilesSize = selectedFiles.size();
            int selectedNamesSize = selectedNames.size();

            // Reset text fields and destination
            destFolderLabel.setText(R.string.joiner_label_select_dest_folder);
            outputText.setText(R.string.joiner_output);
            destFile = null;

            // Reset progress bar
            progressBar.setProgress(0);

            // Show background
            listBackground.setVisibility(View.VISIBLE);

            //Clear array collections
            if (selectedFilesSize > 0) selectedFiles.clear();
            if (errors.size() > 0) errors.clear();
            if (selectedNamesSize > 0) selectedNames.clear();
        } catch (Exception ex){
            showToast(ex.getMessage());
        }
    }

    /**
     * The same button both starts and cancels: while a join is running it only shows the cancel
     * dialog.
     */
    public void BtnJoiner_Join_Click(View v){
        try{
            if (selectedFiles.size() > 0){
                if (joining == true){
                    // Show cancel alert dialog
                    showCancelDialog();
                }else{
                    FileItem outputFile;
                    // If no folder was picked, the first part's parent is stored in destFile, so
                    // the output lands beside the parts and later joins reuse that folder.
                    if (destFile != null){
                        // buildOutputFile can throw when the first name has no 'T'; that message
                        // is caught below and shown in red in the output, and no join starts.
                        outputFile = buildOutputFile(destFile, selectedFiles.get(0));
                    }else{
                        destFile = selectedFiles.get(0).parent;
                        outputFile = buildOutputFile(destFile, selectedFiles.get(0));
                    }
                    startJoin(outputFile);
                }
            }else{
                // Resets the flag so a stale true value cannot leave the button in cancel mode
                // when nothing is selected.
                joining = false;
                Snackbar.make(findViewById(android.R.id.content),
                        "Please select your files first", Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception ex){
            // Errors are written into the output pane, not a toast, so they stay visible next to
            // the file list.
            outputText.append(styledMessage(ex.getMessage(), Color.parseColor("#FF4017")));
            outputText.append("\n\n");
        }
    }

    public final void startJoin(final FileItem outputFile){

        // Posted before the flag is set; the start task runs later on the main thread, while
        // joining is already true for the worker created just below.
        uiHandler.post(new JoinerStartTask(this));
        joining = true;

        try{
            Thread t = new Thread(new Runnable() {

                public void run() {

                    // Parts are appended in the order of selectedFiles, which is the sorted order
                    // set by onFilesSelected, so the list order becomes the byte order of the
                    // output.
                    for (final FileItem part : selectedFiles) {

                        workHandler.post(new Runnable() {
                            public void run() {
                                fileInProcessText.setText(AppHelpers.newBuilder("Processing ")
                                        .append(part.name).toString());
                            }
                        });

                        try {
                            // Checked once per part: after a cancel, the part being copied
                            // finishes, and the remaining parts are skipped but still counted and
                            // logged as done below.
                            if (joining) {

                                InputStream input = getContentResolver().openInputStream(
                                        part.documentFile.getUri());
                                OutputStream output = null;

                                // Process chunk by chunk for larger files
                                byte[] data = new byte[1024 * 1024];
                                int read;
                                try {
                                    // Mode "wa" opens the output in write-append mode, so each
                                    // part's bytes follow the previous part's instead of replacing
                                    // them.
                                    output = getContentResolver().openOutputStream(
                                            outputFile.documentFile.getUri(), "wa");
                                    // Copies until read returns -1 at end of stream; a read of 0
                                    // would also end the copy for this part.
                                    while ((read = input.read(data)) > 0) {
                                        output.write(data, 0, read);
                                    }
                                } finally {
                                    // The finally block runs even when the open, a read, a write,
                                    // the flush or the sync throws, so both streams are released.
                                    // The sync forces file-backed output to storage before the
                                    // next part is appended.
                                    input.close();
                                    if (output != null) {
                                        try {
                                            output.flush();
                                            if (output instanceof FileOutputStream) {
                                                FileOutputStream fos = (FileOutputStream) output;
                                                fos.getFD().sync();
                                            }
                                        } finally {
                                            output.close();
                                        }
                                    }
                                }
                            }
                        } catch (final Exception e) {

                            String errMsg;

                            // Every branch except BadPaddingException uses the exception's own
                            // message, so only that branch gives different text.
                            if (e instanceof IOException || (Object) e instanceof OutOfMemoryError
                                    || e instanceof InvalidAlgorithmParameterException
                                    || e instanceof InvalidKeyException || e instanceof IllegalBlockSizeException
                                    || e instanceof InvalidKeySpecException || e instanceof NoSuchAlgorithmException
                                    || e instanceof NoSuchPaddingException || e instanceof IllegalArgumentException) {

                                errMsg = e.getMessage();
                            }
                            else if (e instanceof BadPaddingException) {
                                errMsg = "Incorrect password or encrypted file is altered";
                            }
                            else if (e instanceof RuntimeException) {
                                errMsg = e.getMessage();
                            }
                            else {
                                errMsg = e.getMessage();
                            }

                            final String eMsg = AppHelpers.newBuilder("\nError: ")
                                    .append(errMsg).toString();
                            final String filePartName = part.name;

                            // If part name is already in errors dictionary don't add it
                            if (!errors.containsKey(filePartName)){
                                errors.put(filePartName, eMsg);
                            }
                        }

                        final String filePartName = part.name;

                        // Incremented on the worker thread for every part, failed or skipped
                        // included, and read by the posted runnable to move the bar toward the max
                        // set in onFilesSelected.
                        doneCount++;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                outputText.append(filePartName + " Done processing part" + "\n");
                                progressBar.setProgress(doneCount);
                            }
                        });
                    }

                    // The flag is read when the loop ends and passed by value, so the finish task
                    // is told whether the job ran to the end (true) or was cancelled (false).
                    uiHandler.post(new JoinerFinishTask(JoinerActivity.this, joining));
                }
            });

            t.start();
        }catch (Exception ex){
            showToast(ex.getMessage());
        }
    }

    /**
     * Derives the output name by cutting the first part's name at its last 'T'. For example,
     * "movie.mp4T003P001" gives "movie.mp4", so the part-suffix scheme checked in onFilesSelected
     * is required here too.
     */
    public final FileItem buildOutputFile(FileItem destFile, FileItem firstFile) throws IOException {
        int mChar = firstFile.name.lastIndexOf("T");
        if(mChar == -1){
            throw new IOException("Files names have been altered, " +
                    "Please make sure you select the files split with FileOps Splitter");
        }else{
            int i = 0;
            String outName = firstFile.name.substring(0, mChar);

            // Handle the case where file with target name already exists
            DocumentFile targetFile = destFile.documentFile.findFile(outName);
            // When the name is taken, a counter and underscore are prefixed to the original name,
            // counting up from 0, until no existing document matches.
            if (targetFile != null) {
                // Loop till we find a name not used
                while (targetFile != null) {
                    // For example, if "movie.mp4" exists, "0_movie.mp4" is tried next, then
                    // "1_movie.mp4", and so on.
                    outName = i + "_" + firstFile.name.substring(0, mChar);
                    targetFile = destFile.documentFile.findFile(outName);
                    i++;
                }
            }
            DocumentFile frt = destFile.documentFile.createFile("*/*", outName);
            FileItem fi = new FileItem(null,null, null, null,
                    null, null, null, frt);

            return fi;
        }
    }

    /**
     * Shown by the Join button and by Back while a join runs; confirming stops the loop only
     * between parts, not in the middle of one.
     */
    public final void showCancelDialog(){
        final Dialog dialog = new Dialog(JoinerActivity.this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);

        TextView textView = dialog.findViewById(R.id.title_process_running_dialog);
        textView.setText("Joiner process is running!");

        Button yesBtn = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joining = false;
                // The Join button is disabled so it cannot start or cancel again while the worker
                // finishes its current part; the finish task receives the cancelled state.
                joinButton.setEnabled(false);
                showToast("Job is being canceled");

                dialog.dismiss();
            }
        });

        Button noBtn = dialog.findViewById(R.id.btn_process_running_dialog_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen while a join runs, so the worker is not left writing for
        // a closed activity without the user confirming.
        if (joining == true){
            // Show cancel alert dialog
            showCancelDialog();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Applies the color and bold style to the whole message; the exclusive span flags keep text
     * inserted at either edge of this spannable unstyled.
     */
    public static Spannable styledMessage(CharSequence message, int txtColor) {
        Spannable s = new SpannableString(message);
        s.setSpan(new ForegroundColorSpan(txtColor), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public final void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Up is routed through onBackPressed, so it gets the same running-join guard as
                // the Back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilesSelected(ArrayList<FileItem> files) {
        if (files.size() > 0){

            // Sort files by name
            Collections.sort(files, new SorterDialog.SortKeyComparator("Name_Ascending"));
            joinButton.setEnabled(false);
            joinButton.setTextColor(Color.RED);

            // Clear errors and selected names
            if(errors.size() > 0) errors.clear();
            if (selectedNames.size() > 0) selectedNames.clear();

            // Hide background
            listBackground.setVisibility(View.INVISIBLE);

            // Reset progress bar
            progressBar.setMax(files.size());
            progressBar.setProgress(0);

            // Empty output text field
            outputText.setText("");

            // Set variables for check algorithm
            String rootName = files.get(0).name;
            final int rootNameLenght =  rootName.length();

            FileItem aFile = files.get(0);
            // The first file gives the expected total. For example, "movie.mp4T003P001" matches
            // "T003P001", and substring(1,4) gives "003", so targetPartNum is 3. No match leaves
            // -1, which can never equal the file count.
            String patString = "T[0-9]{3}P[0-9]{3}$";
            Pattern pat = Pattern.compile(patString);
            Matcher mat = pat.matcher(aFile.name);
            int targetPartNum = -1;
            if(mat.find()){
                String mStr = mat.group();
                String fStr = mStr.substring(1,4);
                targetPartNum = Integer.parseInt(fStr);
            }

            ArrayList<Integer> filesNumList = new ArrayList<>();
            ArrayList<Integer> missingFilesNum = new ArrayList<>();

            String patString2 = "P[0-9]{3}$";
            Pattern pat2 = Pattern.compile(patString2);
            Matcher mat2;

            int nameLengthMisMatch = 0;
            int invalidFileName = 0;
            for(FileItem file:files){
                outputText.append(file.name + "\n");
                // Names built by the splitter for one set have the same length, so any difference
                // counts as a renamed part.
                if (file.name.length() != rootNameLenght) nameLengthMisMatch++;
                /*
                Pattern: P[0-9]{3}$
                explanation
                P letter P
                [0-9]{3} 3 digits between 0 and 9
                $ end of filename
                 */
                mat2 = pat2.matcher(file.name);
                if(mat2.find()){
                    String mStr2 = mat2.group();
                    // For example, "P002" becomes "002", which parses to 2.
                    String fStr2 = mStr2.substring(1);
                    int fileNum = Integer.parseInt(fStr2);
                    filesNumList.add(fileNum);
                }else{
                    invalidFileName++;
                }
            }

            // A single file is rejected first, before any count check, even if its T field says 1.
            if(files.size() == 1){
                outputText.append(
                        styledMessage("\nYou selected only one file",
                                Color.parseColor("#FF4017")));
                outputText.append("\n");
            }else if (targetPartNum != files.size()){
                outputText.append(
                        styledMessage("\nNumber of selected files do not match number of target parts\n" +
                                "And / Or file names have been altered",
                                Color.parseColor("#FF4017")));
                outputText.append("\n");
            }else{
                /*
                Once number of selected files match the number of target parts the next task is to check if files names are altered
                Check name length
                Check for invalidFileName
                 */
                if (nameLengthMisMatch > 0){
                    outputText.append(
                            styledMessage("\n You have file(s) with different name length",
                                    Color.parseColor("#FF4017")));
                }
                if(invalidFileName > 0){
                    outputText.append(
                            styledMessage("\n You have " + invalidFileName +
                                            " file(s) with invalid name pattern",
                                    Color.parseColor("#FF4017")));
                }
                if (nameLengthMisMatch == 0 && invalidFileName == 0){
                    // The array is sized to the highest part number, and part n marks index
                    // n - 1.
                    int collectionSize = Collections.max(filesNumList);

                    // check for missing files
                    int[] tempArray = new int[collectionSize - 1 + 1];
                    for(int num:filesNumList){
                        tempArray[num -1] = 1;
                    }

                    int missingFilesCount = 0;
                    for (int i = 0; i < tempArray.length; i++){
                        if (tempArray[i] == 0){
                            missingFilesCount++;
                            missingFilesNum.add(i + 1);
                        }
                    }

                    if (missingFilesCount > 0){
                        outputText.append("\n");
                        // Print missing file names
                        for(int missingFileNum:missingFilesNum){
                            // Rebuilds the three-digit suffix as it appears in file names, for
                            // example 2 becomes "P002".
                            String missingFileName = AppHelpers.newBuilder("P")
                                    .append(String.format(
                                            "%03d", missingFileNum)).toString();
                            outputText.append(
                                    styledMessage(
                                            AppHelpers.concat("Missing: ", missingFileName),
                                            Color.parseColor("#FF4017")));
                            outputText.append("\n");
                        }
                    }else{
                        // Fill selectedFiles array
                        selectedFiles = files;
                        outputText.append(
                                styledMessage("\n --> Hit the Join button to start joining files",
                                        Color.parseColor("#2196F3")));
                        joinButton.setEnabled(true);

                        final TypedValue typedValue = new TypedValue();
                        // The theme's button text color replaces the red set at the top of this
                        // method, so the button no longer looks disabled.
                        getTheme().resolveAttribute(R.attr.buttonTextColor, typedValue, true);
                        @ColorInt final int color = ContextCompat.getColor(this, typedValue.resourceId);
                        joinButton.setTextColor(color);
                    }
                }
            }

            outputText.append("\n\n");
        }else{
            // An empty result leaves the previous selection, output and button state untouched.
            Toast.makeText(this, "No file(s) selected", Toast.LENGTH_SHORT).show();
        }
    }

    public void showFilePicker(){
        new DocFilePickerDialog()
                .show(getSupportFragmentManager(), "DocFilePickerDialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            switch (requestCode) {
                case REQUEST_PERMISSION_FILE:
                    // Only the first result is tested, which is the first permission that was
                    // missing when the request was built.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        showFilePicker();
                    } else {
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_PERMISSION_FOLDER:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        showFolderPicker();
                    } else {
                        Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }catch (Exception ex){
            showToast(ex.getMessage());
        }
    }

    @Override
    public void onFolderSelected(FileItem target, String folderName) {
        // Stored for the next Join, which then uses this folder instead of the parts' own folder.
        destFile = target;
        destFolderLabel.setText(folderName);
    }

    public void showFolderPicker() {
        FolderPickerDialog picker = FolderPickerDialog.newInstance(1);
        picker.show(getSupportFragmentManager(), "DocFolderPickerDialog");
    }
}
