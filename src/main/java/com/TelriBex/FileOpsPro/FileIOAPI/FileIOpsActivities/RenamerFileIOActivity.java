/*
 * Lets the user pick files, choose one of nine renaming rules in a dialog, preview the resulting
 * names in a list and then apply the rule on a background thread. With no destination folder each
 * file is renamed beside itself; with one, a renamed copy is written there and the source stays.
 * Worker loops share isRunning, currentFileName, processedCount and renameResults with the main
 * thread, and post progress, status text and a finishing task back through Handlers. The order is:
 * select files, open the rules dialog, then rename. Tapping rename again while a job runs asks
 * whether to cancel it.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.filepicker.FilePickerDialog;
import app.filepicker.MultiFilePickerDialog;
import app.filepicker.SorterDialog;
import app.filelist.RenamerAdapter;
import app.fileio.file.ExtendedFile;
import app.fileio.actions.DismissRenamerListener;
import app.fileio.actions.RequestRenamerPermissionsListener;
import app.fileio.actions.NewNameRuleClickListener;
import app.fileio.actions.AddTextRuleClickListener;
import app.fileio.actions.AddDateRuleClickListener;
import app.fileio.actions.AddTimeRuleClickListener;
import app.fileio.actions.RemoveTextRuleClickListener;
import app.fileio.actions.ReplaceTextRuleClickListener;
import app.fileio.actions.ChangeCaseRuleClickListener;
import app.fileio.actions.AddExtensionRuleClickListener;
import app.fileio.actions.RemoveExtensionRuleClickListener;
import app.fileio.actions.RenumberWatcher;
import app.fileio.actions.DatePickerClickListener;
import app.fileio.actions.TimePickerClickListener;
import app.fileio.actions.ApplyRenameClickListener;
import app.fileio.actions.DismissClickListener;
import app.fileio.actions.RenameTask;
import app.fileio.actions.RenameWithSuffixJob;
import app.fileio.actions.RenameWithPrefixJob;
import app.fileio.actions.RenameFinishedTask;
import app.fileio.actions.DismissRenamerDialogListener;
import app.fileio.actions.RequestPermissionListener;
import app.filemanager.adapter.ResultItemAdapter;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Serves as the callback target of the multi-file picker through onFilesSelected and of the folder
 * picker through onPathChosen, and passes itself as the listener to every RenamerAdapter it
 * creates. Rule inputs live in fields so that the rules dialog, the rename dispatch and the static
 * preview helpers all read and write the same state.
 */
public class RenamerFileIOActivity extends AppCompatActivity implements MultiFilePickerDialog.SelectionListener, RenamerAdapter.RenameListener, FilePickerDialog.PickerCallback {
    /**
     * Placeholder shown while no files are listed; onFilesSelected hides it and BtnClear_Click
     * shows it again.
     */
    public ImageView listBackground;
    public EditText addExtensionInput;
    public ImageView processingGif;
    /**
     * Radio ids compared with the prefix, suffix, upper-case and lower-case buttons at rename
     * time. dateRadioId, timeRadioId and caseRadioId are read from their groups when Yes is
     * tapped; textRadioId is compared as stored, so it must already hold the prefix or suffix id.
     */
    public int textRadioId;
    /**
     * Its maximum is the batch size set in onFilesSelected; worker loops move it forward through
     * progressHandler after each file.
     */
    public ProgressBar progressBar;
    public int dateRadioId;
    /**
     * Current batch, sorted in place by onFilesSelected. The rename confirm hands this very list
     * object to the worker, and the counter rule numbers files in its order, so the list must not
     * change while a job runs.
     */
    public ArrayList<ExtendedFile> selectedFiles;
    public int timeRadioId;
    /**
     * Replaced by a new adapter in onFilesSelected and in each preview helper rather than updated
     * in place; BtnClear_Click notifies it after emptying the list.
     */
    public RenamerAdapter fileAdapter;
    public int caseRadioId;
    public RecyclerView recyclerView;
    /**
     * Adapter over resultNames; BtnClear_Click notifies it when that list is emptied.
     */
    public ResultItemAdapter resultAdapter;
    public ArrayList<String> resultNames;
    /**
     * Scratch builder for the counter pattern: case 1 of the rename confirm fills it with one zero
     * per requested digit, and applyCounterRule sets it back to null.
     */
    public StringBuilder counterBuilder;
    public String timeFormat;
    /**
     * Formatted date text for the add-date rule. dateSetListener fills it when a date is picked,
     * and previewAddDate fills it from calendar when called with null; the rename passes it on
     * unchanged.
     */
    public String dateText;
    /**
     * Formatted time text for the add-time rule, filled by timeSetListener or by previewAddTime
     * when called with null.
     */
    public String timeText;
    /**
     * SimpleDateFormat pattern chosen in onCreate from the DFormat_Num preference.
     */
    public String dateFormat;
    /**
     * Joins the date or time text to the base name in the date and time rules and their previews;
     * chosen in onCreate from Separater_Num.
     */
    public String separator;
    public Button addDateButton;
    public Button addTimeButton;
    /**
     * The nine rule boxes, and the inputs, radio groups and buttons that follow, are rebound to
     * the views of each new rules dialog in BtnSelectRule_Click and stay null until the first
     * dialog is built.
     */
    public CheckBox newNameCheck;
    public CheckBox addTextCheck;
    public CheckBox addDateCheck;
    public CheckBox addTimeCheck;
    public CheckBox removeTextCheck;
    public CheckBox replaceTextCheck;
    public CheckBox caseCheck;
    public CheckBox addExtensionCheck;
    public CheckBox removeExtensionCheck;
    public EditText renameOnlyInput;
    public EditText counterStartInput;
    /**
     * Preferences file read in onCreate and onFilesSelected for theme, full screen, sort order and
     * the date, time and separator styles.
     */
    public SharedPreferences prefs;
    public EditText counterDigitsInput;
    public Button selectFilesButton;
    public CheckBox includeExtensionCheck;
    public Button rulesButton;
    public RadioGroup textRadioGroup;
    public Button clearButton;
    public EditText addTextInput;
    public Button renameButton;
    public RadioGroup dateRadioGroup;
    public Button selectFolderButton;
    public RadioGroup timeRadioGroup;
    /**
     * Shows the number of selected files; BtnClear_Click blanks it.
     */
    public TextView fileCountText;
    public EditText removeTextInput;
    public TextView destFolderText;
    public EditText findTextInput;
    /**
     * Status line naming the file a worker is on, written through statusHandler and made visible
     * by setBusyUi.
     */
    public TextView renamingText;
    public EditText replaceTextInput;
    public TextView headerNameText;
    public RadioGroup caseRadioGroup;
    public TextView headerNewNameText;
    public CheckBox updateExtensionCheck;
    /**
     * Result per source file name, written by worker threads through recordStatus. LinkedHashMap
     * keeps insertion order, so iterating it lists files in the order they were handled.
     */
    public Map<String, String> renameResults = new LinkedHashMap<>();
    /**
     * Each Handler is created along with the activity, which the platform constructs on the main
     * thread, so all three post to the main looper and share one message queue. Work posted
     * through any of them therefore runs on the main thread in posting order, which keeps
     * progress, status and the finishing task in sequence.
     */
    public Handler progressHandler = new Handler();
    public Handler uiHandler = new Handler();
    public Handler statusHandler = new Handler();
    /**
     * Running count of handled files. incrementProgress bumps it on the worker thread, and the
     * posted runnables copy it into progressBar; BtnClear_Click sets it back to 0.
     */
    public int processedCount = 0;
    /**
     * Selects the rule the rename confirm dispatches, 1 to 9 as in the switch there; 0 blocks
     * renaming with a snackbar. BtnClear_Click resets it to 0.
     */
    public int ruleId = 0;
    /**
     * Name of the file a worker is handling at the moment; it is the key passed to recordStatus
     * for that file, including from the catch blocks.
     */
    public String currentFileName = "";
    /**
     * The add-text input as read by the rules dialog's OK button.
     */
    public String textToAdd;
    /**
     * Sort key handed to SorterDialog.FileComparator, read from Sort_By_Order with Name_Ascending
     * as the default.
     */
    public String sortOrder = "";
    /**
     * Shared stop flag, volatile so a worker thread sees a change made on the main thread. The
     * confirm Yes sets it before starting a job and the cancel Yes clears it; the worker loops
     * here check it before each file and skip all remaining files once it is false.
     */
    public volatile boolean isRunning = false;
    /**
     * Set when a cancel is confirmed; while it is true, onBackPressed only repeats the canceling
     * toast.
     */
    public volatile boolean isCanceling = false;
    /**
     * Destination chosen in the folder picker. Null means files are renamed where they are;
     * otherwise every rule writes renamed copies into this folder. BtnClear_Click sets it back to
     * null.
     */
    public ExtendedFile selectedFolder = null;
    /**
     * Both storage permissions. When READ is missing, each entry is checked again and only the
     * ones still denied are requested.
     */
    public String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Time text style 0 to 4, mapped from TFormat_Num in onCreate and read by timeSetListener and
     * previewAddTime.
     */
    public int timeFormatIndex = 0;
    /**
     * One calendar holds both picks: the date listener sets only year, month and day, and the time
     * listener only hour and minute, so picking one keeps the other. It starts at the current
     * moment, which the previews use when nothing was picked.
     */
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Rule boxes collected by BtnSelectRule_Click; checkOnlyId takes such a list and leaves one
     * box checked.
     */
    public ArrayList<CheckBox> ruleCheckBoxes = new ArrayList<>();
    /**
     * Writes the picked date into calendar and shows it, formatted with dateFormat, on the date
     * button; the text kept in dateText is what the add-date rule later uses.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored without
            // adjustment.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            dateText = dateFormatter.format(calendar.getTime());
            addDateButton.setText(dateText);
        }
    };
    /**
     * Writes the picked hour and minute into calendar, builds timeText in the style chosen by
     * timeFormatIndex and shows it on the time button.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Cases 3 and 4 use a 12-hour clock: hour 0 gives 12 AM, 12 gives 12 PM and 13 gives
            // 01 PM, so 9:05 becomes "09-05 AM". Cases 0 to 2 use the 24-hour value without
            // padding, so 9:05 becomes "H9-M5", "H9_M5" or "Hour9-Minute5". Any other
            // timeFormatIndex leaves timeText as it was.
            boolean isPM = (hour >= 12);
            switch (timeFormatIndex) {
                case 0:
                    timeText = new StringBuilder().append("H").append(hour).append("-M").append(minute).toString();
                    break;
                case 1:
                    timeText = new StringBuilder().append("H").append(hour).append("_M").append(minute).toString();
                    break;
                case 2:
                    timeText = new StringBuilder().append("Hour").append(hour).append("-Minute").append(minute).toString();
                    break;
                case 3:
                    // The 0 and 12 test comes first because hour % 12 gives 0 for both; other
                    // hours map 13 to 23 onto 1 to 11, so 23:40 prints 11-40 PM.
                    timeText = String.format("%02d-%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                    break;
                case 4:
                    timeText = String.format("%02d_%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                    break;
            }
            addTimeButton.setText(timeText);
        }
    };

    /**
     * Applies the saved theme and full-screen choice, inflates the layout, binds the main views
     * and maps the saved date, time and separator preferences onto the patterns the rules and
     * previews use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int themeNum = prefs.getInt("Theme_Num", 0);
        // setTheme comes before super.onCreate and setContentView so the inflated views use that
        // theme; a Theme_Num outside 0 to 3 keeps the theme the activity already has.
        if (themeNum == 0) {
            setTheme(R.style.AppTheme);
        } else if (themeNum == 1) {
            setTheme(R.style.PurpleLightTheme);
        } else if (themeNum == 2) {
            setTheme(R.style.DarkTheme);
        } else if (themeNum == 3) {
            setTheme(R.style.EleganceTheme);
        }

        boolean fullScreenFlag = prefs.getBoolean("Full_Screen", false);

        // The two window flags oppose each other, so each branch sets one and clears the other.
        if (fullScreenFlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renamer);

        //Adding the back button to the activity toolbar
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.renamer_activity_title);

        this.listBackground = findViewById(R.id.list_bg_renamer);
        //instantiate our file array and set the adapter for our RecyclerView
        this.selectedFiles = new ArrayList<>();
        this.recyclerView = findViewById(R.id.rv_list_renamer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // fileAdapter is still null here. The list shows nothing until onFilesSelected or a preview
        // installs an adapter.
        recyclerView.setAdapter(fileAdapter);
        this.resultNames = new ArrayList<>();
        // resultAdapter wraps resultNames from the start, so code that fills or clears that list
        // can notify it.
        resultAdapter = new ResultItemAdapter(this, resultNames);
        this.selectFilesButton = findViewById(R.id.btn_select_renamer);
        this.rulesButton = findViewById(R.id.btn_rules);
        this.selectFolderButton = findViewById(R.id.btn_select_dest_folder_renamer);
        this.fileCountText = findViewById(R.id.txt_file_count_renamer);
        this.destFolderText = findViewById(R.id.txt_select_dest_folder_renamer);
        this.headerNameText = findViewById(R.id.header_name);
        this.headerNewNameText = findViewById(R.id.header_new_name);
        this.clearButton = findViewById(R.id.btn_clear_renamer);
        this.renameButton = findViewById(R.id.btn_rename_renamer);
        this.renamingText = findViewById(R.id.txt_file_being_renamed);
        this.processingGif = findViewById(R.id.image_view_processing_gif_renamer);
        // Glide loads the loader drawable into processingGif, which setBusyUi shows while a job
        // runs.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);
        this.progressBar = findViewById(R.id.progress_bar_renamer);
        this.sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        prefs.getString("File_Folder_Order", "Ascending");

        // Each switch below leaves its field as it was for an index it does not list: dateFormat
        // and separator stay null, and timeFormatIndex stays 0.
        int dateFormatNum = prefs.getInt("DFormat_Num", 0);
        int timeFormatNum = prefs.getInt("TFormat_Num", 0);
        int separatorNum = prefs.getInt("Separater_Num", 0);

        // Pattern letters follow SimpleDateFormat: MM is the month, dd the day, yyyy a four-digit
        // year and yy a two-digit year.
        switch (dateFormatNum) {
            case 0:
                this.dateFormat = "MM-dd-yyyy";
                break;
            case 1:
                this.dateFormat = "dd-MM-yyyy";
                break;
            case 2:
                this.dateFormat = "MM-dd-yy";
                break;
            case 3:
                this.dateFormat = "dd-MM-yy";
                break;
        }

        // TFormat_Num maps one-to-one onto timeFormatIndex; a value outside 0 to 4 keeps the
        // default 0.
        switch (timeFormatNum) {
            case 0:
                timeFormatIndex = 0;
                break;
            case 1:
                timeFormatIndex = 1;
                break;
            case 2:
                timeFormatIndex = 2;
                break;
            case 3:
                timeFormatIndex = 3;
                break;
            case 4:
                timeFormatIndex = 4;
                break;
        }

        switch (separatorNum) {
            case 0:
                this.separator = "_";
                break;
            case 1:
                this.separator = "-";
                break;
            case 2:
                this.separator = " ";
                break;
            case 3:
                // Case 3 joins the date or time text straight onto the base name.
                this.separator = "";
                break;
        }
    }

    /**
     * Opens the multi-file picker once storage can be read. Only READ_EXTERNAL_STORAGE gates the
     * picker, so it opens even if WRITE is denied. Otherwise the missing permissions are gathered.
     * If the platform asks for a rationale on WRITE, whichever permission was missing, a dialog is
     * shown whose OK listener gets that list. If not, the list is requested directly with code
     * 96857, which onRequestPermissionsResult matches to reopen the file picker.
     */
    public void BtnSelectFiles_Click(View view) {
        //From Android 6.0 the storage permissions must be requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");


            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Holds just the still-denied entries: with READ denied and WRITE granted, only
                // READ is requested.
                ArrayList<String> permitList = new ArrayList<>();

                for (String permission1 : permissions) {
                    permission = ContextCompat.checkSelfPermission(this, permission1);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        permitList.add(permission1);
                    }
                }
                //If the user has denied the permission previously, explain why it is needed
                if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RenamerFileIOActivity.this);
                    dialog.setTitle("Permission needed");
                    dialog.setMessage("This permission is needed for selecting and processing files");
                    dialog.setPositiveButton("ok", new RequestPermissionListener(this, permitList));
                    dialog.setNegativeButton("cancel", new DismissRenamerDialogListener(this));
                    AlertDialog customAlertDialog = dialog.create();
                    customAlertDialog.show();
                } else {
                    //And finally ask for the permission
                    this.requestPermissions(permitList.toArray(new String[permitList.size()]), 96857);
                }
            } else { openFilePicker();
            }
        } else {//Code goes here if targeting Android 5.1 (SDK 22) or lower
            openFilePicker();
        }
    }

    /**
     * This activity implements MultiFilePickerDialog.SelectionListener, and onFilesSelected is
     * where a selection is taken in.
     */
    public void openFilePicker() {
        MultiFilePickerDialog pickerDialog = new MultiFilePickerDialog();
        pickerDialog.show(getSupportFragmentManager(),"FileIOPickerDialog");
    }


    /**
     * Same permission flow as BtnSelectFiles_Click, but with its own rationale listeners and
     * request code 96863, so a grant leads to the folder picker instead.
     */
    public void BtnSelectFolder_Click(View view) {
        //From Android 6.0 the storage permissions must be requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");


            if (permission != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permitList = new ArrayList<>();

                for (String permission1 : permissions) {
                    permission = ContextCompat.checkSelfPermission(this, permission1);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        permitList.add(permission1);
                    }
                }
                //If the user has denied the permission previously, explain why it is needed
                if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RenamerFileIOActivity.this);
                    dialog.setTitle("Permission needed");
                    dialog.setMessage("This permission is needed for selecting and renaming files");
                    dialog.setPositiveButton("ok", new RequestRenamerPermissionsListener(this, permitList));
                    dialog.setNegativeButton("cancel", new DismissRenamerListener(this));
                    AlertDialog customAlertDialog = dialog.create();
                    customAlertDialog.show();
                } else {
                    //And finally ask for the permission
                    this.requestPermissions(permitList.toArray(new String[permitList.size()]), 96863);
                }
            } else { openFolderPicker();
            }
        } else {//Code goes here if targeting Android 5.1 (SDK 22) or lower
            openFolderPicker();
        }
    }

    /**
     * The chosen folder comes back through onPathChosen of the PickerCallback interface this
     * activity implements.
     */
    public void openFolderPicker() {
        FilePickerDialog pickerDialog = FilePickerDialog.newInstance(1);
        pickerDialog.show(getSupportFragmentManager(),"FileIOFolderPickerDialog");
    }

    /**
     * Only stores the folder and shows its path. The rename confirm reads selectedFolder when Yes
     * is tapped, so a folder picked after the rules dialog still applies to the next job.
     */
    @Override
    public void onPathChosen(ExtendedFile dir, String path) {
        selectedFolder = dir;
        destFolderText.setText(path);
    }

    /**
     * Builds a new rules dialog on each call and rebinds the rule fields to its views. The rename
     * confirm later reads the values left in the most recently opened dialog, even after that
     * dialog has been dismissed. Each control gets a listener object holding this activity. With
     * no files selected, only a snackbar appears; any exception while building the dialog is shown
     * as a toast.
     */
    public void BtnSelectRule_Click(View view) {
        try {
            if (this.selectedFiles.size() > 0) {
                this.counterBuilder = new StringBuilder();
                final Dialog dialog = new Dialog(RenamerFileIOActivity.this);
                // requestFeature has to run before setContentView, since a window rejects feature
                // requests once its content is set.
                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_renamer_rules);
                // A transparent window background lets the layout draw its own shape instead of
                // the default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);

                //Rule Checkboxes
                this.newNameCheck = dialog.findViewById(R.id.cb_rule_1);
                this.addTextCheck = dialog.findViewById(R.id.cb_rule_2);
                this.addDateCheck = dialog.findViewById(R.id.cb_rule_3);
                this.addTimeCheck = dialog.findViewById(R.id.cb_rule_4);
                this.removeTextCheck = dialog.findViewById(R.id.cb_rule_5);
                this.replaceTextCheck = dialog.findViewById(R.id.cb_rule_6);
                this.caseCheck = dialog.findViewById(R.id.cb_rule_7);
                this.addExtensionCheck = dialog.findViewById(R.id.cb_rule_8);
                this.removeExtensionCheck = dialog.findViewById(R.id.cb_rule_9);
                // Boxes are found by the ids cb_rule_1 to cb_rule_9, and checkOnlyId later matches
                // them by id, not by list position.
                this.ruleCheckBoxes.add(newNameCheck);
                this.ruleCheckBoxes.add(addTextCheck);
                this.ruleCheckBoxes.add(addDateCheck);
                this.ruleCheckBoxes.add(addTimeCheck);
                this.ruleCheckBoxes.add(removeTextCheck);
                this.ruleCheckBoxes.add(replaceTextCheck);
                this.ruleCheckBoxes.add(caseCheck);
                this.ruleCheckBoxes.add(addExtensionCheck);
                this.ruleCheckBoxes.add(removeExtensionCheck);

                this.newNameCheck.setOnClickListener(new NewNameRuleClickListener(this));
                this.addTextCheck.setOnClickListener(new AddTextRuleClickListener(this));
                this.addDateCheck.setOnClickListener(new AddDateRuleClickListener(this));
                this.addTimeCheck.setOnClickListener(new AddTimeRuleClickListener(this));
                this.removeTextCheck.setOnClickListener(new RemoveTextRuleClickListener(this));
                this.replaceTextCheck.setOnClickListener(new ReplaceTextRuleClickListener(this));
                this.caseCheck.setOnClickListener(new ChangeCaseRuleClickListener(this));
                this.addExtensionCheck.setOnClickListener(new AddExtensionRuleClickListener(this));
                this.removeExtensionCheck.setOnClickListener(new RemoveExtensionRuleClickListener(this));

                //Rename only rule
                this.renameOnlyInput = dialog.findViewById(R.id.edit_text_rename_only_rule);
                // Inputs of the rename-only rule: base name, start number, digit count and whether
                // to keep the extension. Case 1 of the rename confirm parses the two numbers as
                // integers.
                this.counterStartInput = dialog.findViewById(R.id.edit_text_counter_start);
                this.counterDigitsInput = dialog.findViewById(R.id.edit_text_counter_digits);
                this.counterDigitsInput.addTextChangedListener(new RenumberWatcher(RenamerFileIOActivity.this));
                this.includeExtensionCheck = dialog.findViewById(R.id.cb_include_extension);

                //Add text rule
                this.textRadioGroup = dialog.findViewById(R.id.text_radio_group_renamer_frag);
                this.addTextInput = dialog.findViewById(R.id.edit_text_add_text_rule);

                //Add date rule
                this.dateRadioGroup = dialog.findViewById(R.id.date_radio_group_renamer_frag);
                //Date picker button
                this.addDateButton = dialog.findViewById(R.id.btn_add_date_rule);
                addDateButton.setOnClickListener(new DatePickerClickListener(this));

                //Add time rule
                this.timeRadioGroup = dialog.findViewById(R.id.time_radio_group_renamer_frag);
                //Time picker button
                this.addTimeButton = dialog.findViewById(R.id.btn_add_time_rule);
                addTimeButton.setOnClickListener(new TimePickerClickListener(this));

                //Remove text rule
                this.removeTextInput = dialog.findViewById(R.id.edit_text_find_remove_rule);

                //Replace text rule
                this.findTextInput = dialog.findViewById(R.id.edit_text_find_rule);
                this.replaceTextInput = dialog.findViewById(R.id.edit_text_replace_rule);

                //Change case rule
                this.caseRadioGroup = dialog.findViewById(R.id.upper_lower_case_radio_group_renamer_frag);
                this.updateExtensionCheck = dialog.findViewById(R.id.cb_update_extension);

                //Add extension rule
                this.addExtensionInput = dialog.findViewById(R.id.edit_text_add_extension_rule);

                //dialog ok button
                Button okButton = dialog.findViewById(R.id.btn_rule_dialog_ok);
                okButton.setOnClickListener(new ApplyRenameClickListener(this, dialog));

                //dialog cancel button
                Button cancelButton = dialog.findViewById(R.id.btn_rule_dialog_cancel);
                cancelButton.setOnClickListener(new DismissClickListener(this, dialog));

                dialog.show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A failure such as a view id missing from the layout ends here as a toast with the
            // exception message.
            showToast(e.getMessage());
        }
    }

    /**
     * Makes the rule boxes behave like one radio group: the box whose id equals buttonId ends up
     * checked and every other box in the list unchecked. Passing R.id.cb_rule_3 leaves only the
     * add-date box checked; an id not in the list leaves every box unchecked. Exceptions are shown
     * as a toast through the given activity.
     */
    public static void checkOnlyId(RenamerFileIOActivity renamerFileIOActivity, ArrayList<CheckBox> ruleCheckBoxes, int buttonId) {
        try {
            for (CheckBox cb : ruleCheckBoxes) {
                if (cb.getId() != buttonId) {
                    cb.setChecked(false);
                } else {
                    cb.setChecked(true);
                }
            }
        } catch (Exception e) {
            renamerFileIOActivity.showToast(e.getMessage());
        }
    }

    /**
     * Builds the names the add-text rule would produce, touching no file, and installs a fresh
     * RenamerAdapter listing them beside the originals. The text joins the base name with no
     * separator, so prefix new_ on base report gives new_report followed by the extension part as
     * getExtension returns it. Conflict counters that applyTextRule may add are not shown here.
     */
    public static void previewAddText(RenamerFileIOActivity renamerFileIOActivity, ArrayList<ExtendedFile> selectedFiles, String text, boolean isPrefix) {
        ArrayList<String> addTextList = new ArrayList<>();
        for (ExtendedFile f : selectedFiles) {
            StringBuilder sb = new StringBuilder();
            if (isPrefix) {
                sb.append(text).append(f.getBaseName());
                addTextList.add(sb.append(f.getExtension()).toString());
            } else {
                sb.append(f.getBaseName()).append(text);
                addTextList.add(sb.append(f.getExtension()).toString());
            }

        }
        // addTextList is built in the order of selectedFiles with one entry per file, so entry i
        // is the proposed name of file i.
        renamerFileIOActivity.fileAdapter = new RenamerAdapter(renamerFileIOActivity, selectedFiles, addTextList, renamerFileIOActivity, true);
        renamerFileIOActivity.recyclerView.setAdapter(renamerFileIOActivity.fileAdapter);
    }

    /**
     * Date counterpart of previewAddText, with separator placed between the date and the base
     * name. A null date means none has been picked. In that case the current calendar is formatted
     * with dateFormat and stored in dateText, so a rename started afterwards with the add-date
     * rule uses the same text the preview showed.
     */
    public static void previewAddDate(RenamerFileIOActivity renamerFileIOActivity, ArrayList<ExtendedFile> selectedFiles, String date, boolean isPrefix) {
        ArrayList<String> addDateList = new ArrayList<>();
        for (ExtendedFile f : selectedFiles) {
            StringBuilder sb;
            if (isPrefix) {
                if (date != null) {
                    sb = new StringBuilder().append(date).append(renamerFileIOActivity.separator);
                } else {
                    // Recomputed inside the loop for every file; all files still get the same text
                    // because calendar does not change during the loop.
                    renamerFileIOActivity.dateText = new SimpleDateFormat(renamerFileIOActivity.dateFormat).format(renamerFileIOActivity.calendar.getTime());
                    sb = new StringBuilder().append(renamerFileIOActivity.dateText).append(renamerFileIOActivity.separator);
                }
                sb = sb.append(f.getBaseName());
            } else {
                if (date != null) {
                    sb = new StringBuilder().append(f.getBaseName()).append(renamerFileIOActivity.separator).append(date);
                } else {
                    renamerFileIOActivity.dateText = new SimpleDateFormat(renamerFileIOActivity.dateFormat).format(renamerFileIOActivity.calendar.getTime());
                    sb = new StringBuilder().append(f.getBaseName()).append(renamerFileIOActivity.separator).append(renamerFileIOActivity.dateText);
                }
            }
            // Both branches leave the extension to be appended last, so the date never lands after
            // the extension.
            addDateList.add(sb.append(f.getExtension()).toString());
        }
        renamerFileIOActivity.fileAdapter = new RenamerAdapter(renamerFileIOActivity, selectedFiles, addDateList, renamerFileIOActivity, true);
        renamerFileIOActivity.recyclerView.setAdapter(renamerFileIOActivity.fileAdapter);
    }

    /**
     * Time counterpart of previewAddDate. With time null, it repeats timeSetListener's formatting
     * from calendar and stores the result in timeText for a later rename. At 14:07 with
     * timeFormatIndex 1 the text is H14_M7, so prefix mode with separator - turns base report into
     * H14_M7-report plus the extension.
     */
    public static void previewAddTime(RenamerFileIOActivity renamerFileIOActivity, ArrayList<ExtendedFile> selectedFiles, String time, boolean isPrefix) {
        ArrayList<String> addTimeList = new ArrayList<>();
        for (ExtendedFile f : selectedFiles) {
            StringBuilder sb;
            if (isPrefix) {
                if (time != null) {
                    sb = new StringBuilder().append(time).append(renamerFileIOActivity.separator).append(f.getBaseName());
                } else {
                    int hour = renamerFileIOActivity.calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = renamerFileIOActivity.calendar.get(Calendar.MINUTE);
                    boolean isPM = (hour >= 12);
                    // Same five styles as timeSetListener; an index outside 0 to 4 leaves timeText
                    // as it was before the call.
                    switch (renamerFileIOActivity.timeFormatIndex) {
                        case 0:
                            renamerFileIOActivity.timeText = new StringBuilder().append("H").append(hour).append("-M").append(minute).toString();
                            break;
                        case 1:
                            renamerFileIOActivity.timeText = new StringBuilder().append("H").append(hour).append("_M").append(minute).toString();
                            break;
                        case 2:
                            renamerFileIOActivity.timeText = new StringBuilder().append("Hour").append(hour).append("-Minute").append(minute).toString();
                            break;
                        case 3:
                            renamerFileIOActivity.timeText = String.format("%02d-%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                            break;
                        case 4:
                            renamerFileIOActivity.timeText = String.format("%02d_%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                            break;
                    }
                    sb = new StringBuilder().append(renamerFileIOActivity.timeText).append(renamerFileIOActivity.separator).append(f.getBaseName());
                }
            } else {
                if (time != null) {
                    sb = new StringBuilder().append(f.getBaseName()).append(renamerFileIOActivity.separator).append(time);
                } else {
                    int hour = renamerFileIOActivity.calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = renamerFileIOActivity.calendar.get(Calendar.MINUTE);
                    boolean isPM = (hour >= 12);
                    switch (renamerFileIOActivity.timeFormatIndex) {
                        case 0:
                            renamerFileIOActivity.timeText = new StringBuilder().append("H").append(hour).append("-M").append(minute).toString();
                            break;
                        case 1:
                            renamerFileIOActivity.timeText = new StringBuilder().append("H").append(hour).append("_M").append(minute).toString();
                            break;
                        case 2:
                            renamerFileIOActivity.timeText = new StringBuilder().append("Hour").append(hour).append("-Minute").append(minute).toString();
                            break;
                        case 3:
                            renamerFileIOActivity.timeText = String.format("%02d-%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                            break;
                        case 4:
                            renamerFileIOActivity.timeText = String.format("%02d_%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
                            break;
                    }
                    sb = new StringBuilder().append(f.getBaseName()).append(renamerFileIOActivity.separator).append(renamerFileIOActivity.timeText);
                }
            }
            addTimeList.add(sb.append(f.getExtension()).toString());
        }
        renamerFileIOActivity.fileAdapter = new RenamerAdapter(renamerFileIOActivity, selectedFiles, addTimeList, renamerFileIOActivity, true);
        renamerFileIOActivity.recyclerView.setAdapter(renamerFileIOActivity.fileAdapter);
    }

    /**
     * Preview for the change-case rule. With isExtensionUpdated, the whole name including the
     * extension is upper- or lower-cased. Without it, only the base name changes and the extension
     * part is kept exactly as getExtension returns it. For base Report, upper case without the
     * flag gives REPORT followed by the untouched extension.
     */
    public static void previewCase(RenamerFileIOActivity renamerFileIOActivity, ArrayList<ExtendedFile> selectedFiles, boolean isUpperCase, boolean isExtensionUpdated) {
        ArrayList<String> caseList = new ArrayList<>();
        for (ExtendedFile f : selectedFiles) {
            String baseName = f.getBaseName();
            String extension = f.getExtension();
            StringBuilder sb = new StringBuilder();
            if (isUpperCase) {
                if (isExtensionUpdated) {
                    // toUpperCase and toLowerCase without a Locale argument use the device's
                    // default locale.
                    caseList.add(sb.append(baseName).append(extension).toString().toUpperCase());
                } else {
                    baseName = baseName.toUpperCase();
                    caseList.add(sb.append(baseName).append(extension).toString());
                }
            } else {
                if (isExtensionUpdated) {
                    caseList.add(sb.append(baseName).append(extension).toString().toLowerCase());
                } else {
                    baseName = baseName.toLowerCase();
                    caseList.add(sb.append(baseName).append(extension).toString());
                }
            }
        }
        renamerFileIOActivity.fileAdapter = new RenamerAdapter(renamerFileIOActivity, selectedFiles, caseList, renamerFileIOActivity, true);
        renamerFileIOActivity.recyclerView.setAdapter(renamerFileIOActivity.fileAdapter);
    }

    /**
     * Writes a byte-for-byte copy of source into dest under newName and leaves the source in
     * place; this is how every rule treats a destination folder. createNewFile makes the empty
     * target first, then data moves through a 1 MiB buffer. The finally block closes the input and
     * flushes and closes the output even when a read or write throws. The exception then reaches
     * the caller's catch, which records an error status.
     */
    public static void copyFile(RenamerFileIOActivity renamerFileIOActivity, ExtendedFile dest, ExtendedFile source, String newName) throws IOException {
        ExtendedFile output = new ExtendedFile(dest, newName);
        output.createNewFile();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(output));
        } catch (IOException e) {
            // The output could not be opened; the open source is closed first.
            in.close();
            throw e;
        }
        final int BUFFER = 1048576;
        byte data[] = new byte[BUFFER];
        int numReadBytes;
        try {
            // read returns -1 at end of file, which ends the loop; it returns 0 only for an empty
            // buffer, which a 1 MiB array never is.
            while ((numReadBytes = in.read(data)) > 0) {
                out.write(data, 0, numReadBytes);
            }
        } finally {
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * The first status for a key wins, and later calls for the same key are ignored. Keys are bare
     * file names from getName(), so two files with the same name in different folders share one
     * entry. The map has to be emptied between batches, as onFilesSelected and BtnClear_Click do, or
     * old statuses block new ones.
     */
    public static void recordStatus(RenamerFileIOActivity renamerFileIOActivity, String key, String value) {
        if (!renamerFileIOActivity.renameResults.containsKey(key)) {
            renamerFileIOActivity.renameResults.put(key, value);
        }
    }

    /**
     * Post-increment: it returns the count before the bump, so going from 4 to 5 returns 4. The
     * worker loops here ignore the return value and read processedCount inside the posted runnable
     * instead.
     */
    public static int incrementProgress(RenamerFileIOActivity renamerFileIOActivity) {
        int i = renamerFileIOActivity.processedCount;
        renamerFileIOActivity.processedCount = i + 1;
        return i;
    }

    /**
     * Produces the text stored after Error: in renameResults. The listed types and the fallback
     * both return getMessage, so only BadPaddingException, which matches none of the listed types,
     * gets a fixed wrong-password message. getMessage can be null, in which case the concatenated
     * status reads Error: null.
     */
    public static String errorMessage(RenamerFileIOActivity renamerFileIOActivity, Throwable e) {
        if (e instanceof IOException || e instanceof OutOfMemoryError ||
                e instanceof InvalidAlgorithmParameterException || e instanceof InvalidKeyException ||
                e instanceof IllegalBlockSizeException || e instanceof InvalidKeySpecException ||
                e instanceof NoSuchAlgorithmException || e instanceof NoSuchPaddingException ||
                e instanceof IllegalArgumentException || e instanceof RuntimeException) {
            return e.getMessage();
        } else if (e instanceof BadPaddingException) {
            return "Incorrect password or encrypted file is altered";
        }
        return e.getMessage();
    }

    /**
     * Posts RenameFinishedTask to the main thread. isStillRunning is the flag as the loop ended:
     * true when every file was visited, false when a cancel cleared it partway. Since uiHandler
     * shares the main queue with the progress posts, the task runs after the last progress update.
     */
    public static void notifyFinished(RenamerFileIOActivity renamerFileIOActivity, boolean isStillRunning) {
        renamerFileIOActivity.uiHandler.post(new RenameFinishedTask(renamerFileIOActivity, isStillRunning));
    }

    /**
     * Doubles as the start and cancel button. With files and a rule chosen and no job running, it
     * opens a confirmation, and Yes dispatches ruleId to a worker thread, reading the rule inputs
     * at that moment. While a job runs, setBusyUi has relabeled the button and a tap opens
     * confirmCancel instead. Missing files or a missing rule only show a snackbar.
     */
    public void BtnRename_Click(final View view) {
        if (selectedFiles.size() > 0) {
            if (ruleId > 0) {
                if (!isRunning) {
                    final Dialog dialog = new Dialog(RenamerFileIOActivity.this);
                    Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_task_confirmation);
                    dialog.setCanceledOnTouchOutside(true);
                    //Initialize dialog button listeners
                    Button confirmYesButton = dialog.findViewById(R.id.btn_task_confirmation_dialog_yes);
                    confirmYesButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Set before any worker starts, so the loops pass their first check;
                            // if case 1 rejects its numbers, it is cleared again before any job is
                            // made.
                            isRunning = true;
                            // Same list object as selectedFiles, not a copy; setBusyUi disables
                            // the clear and select buttons that would empty or replace it during
                            // the job.
                            final ArrayList<ExtendedFile> filesToRename = selectedFiles;
                            // Equal to selectedFolder, so passing null when selectedFolder is null
                            // and destFolder otherwise gives each call the same argument in both
                            // branches.
                            ExtendedFile destFolder = selectedFolder;
                            switch (ruleId) {
                                //Rename only rule
                                case 1: {
                                    // Both fields must hold integer text. Integer.parseInt throws
                                    // NumberFormatException on empty or non-numeric input, and
                                    // this runs on the main thread before any worker starts, so
                                    // it is shown as a toast and no job starts.
                                    int startNum;
                                    int digits;
                                    try {
                                        startNum = Integer.parseInt(counterStartInput.getText().toString());
                                        digits = Integer.parseInt(counterDigitsInput.getText().toString());
                                    } catch (NumberFormatException e) {
                                        isRunning = false;
                                        showToast(e.getMessage());
                                        break;
                                    }
                                    // The pattern gets one zero per digit: digits 3 gives 000,
                                    // which formats 7 as 007 and 1234 as 1234. A digit count of 0
                                    // or less keeps the pattern 0, which prints numbers unpadded.
                                    String pad = "0";
                                    counterBuilder = new StringBuilder();
                                    if (digits > 0) {
                                        for (int i = 1; i <= digits; i++) {
                                            counterBuilder.append("0");
                                        }
                                        pad = counterBuilder.toString();
                                    }
                                    if (selectedFolder == null) {
                                        // includeExtensionCheck fills the parameter named
                                        // isPrefix, which in applyCounterRule decides whether the
                                        // source extension is kept.
                                        applyCounterRule(filesToRename, renameOnlyInput.getText().toString(), includeExtensionCheck.isChecked(), null, startNum, pad);
                                    } else {
                                        applyCounterRule(filesToRename, renameOnlyInput.getText().toString(), includeExtensionCheck.isChecked(), destFolder, startNum, pad);
                                    }
                                    break;
                                }
                                //Add text rule
                                case 2: {
                                    // textRadioId is compared as stored rather than read from
                                    // textRadioGroup, so it must already hold the prefix or suffix
                                    // id; with neither, no worker starts.
                                    if (selectedFolder == null) {
                                        if (textRadioId == R.id.radio_button_prefix) {
                                            applyTextRule(filesToRename, addTextInput.getText().toString(), true, null);
                                        } else if (textRadioId == R.id.radio_button_suffix) {
                                            applyTextRule(filesToRename, addTextInput.getText().toString(), false, null);
                                        }
                                    } else {
                                        if (textRadioId == R.id.radio_button_prefix) {
                                            applyTextRule(filesToRename, addTextInput.getText().toString(), true, destFolder);
                                        } else if (textRadioId == R.id.radio_button_suffix) {
                                            applyTextRule(filesToRename, addTextInput.getText().toString(), false, destFolder);
                                        }
                                    }
                                    break;
                                }
                                //Add date rule
                                case 3: {
                                    // The date radio group is read now, while dateText is used as
                                    // the date picker or previewAddDate left it.
                                    if (selectedFolder == null) {
                                        dateRadioId = dateRadioGroup.getCheckedRadioButtonId();
                                        if (dateRadioId == R.id.date_radio_button_prefix) {
                                            applyDateRule(filesToRename, dateText, true, null);
                                        } else if (dateRadioId == R.id.date_radio_button_suffix) {
                                            applyDateRule(filesToRename, dateText, false, null);
                                        }
                                    } else {
                                        dateRadioId = dateRadioGroup.getCheckedRadioButtonId();
                                        if (dateRadioId == R.id.date_radio_button_prefix) {
                                            applyDateRule(filesToRename, dateText, true, destFolder);
                                        } else if (dateRadioId == R.id.date_radio_button_suffix) {
                                            applyDateRule(filesToRename, dateText, false, destFolder);
                                        }
                                    }
                                    break;
                                }
                                //Add time rule
                                case 4: {
                                    // Works like the date case, with timeText filled by the time
                                    // picker or by previewAddTime.
                                    if (selectedFolder == null) {
                                        timeRadioId = timeRadioGroup.getCheckedRadioButtonId();
                                        if (timeRadioId == R.id.time_radio_button_prefix) {
                                            applyTimeRule(filesToRename, timeText, true, null);
                                        } else if (timeRadioId == R.id.time_radio_button_suffix) {
                                            applyTimeRule(filesToRename, timeText, false, null);
                                        }
                                    } else {
                                        timeRadioId = timeRadioGroup.getCheckedRadioButtonId();
                                        if (timeRadioId == R.id.time_radio_button_prefix) {
                                            applyTimeRule(filesToRename, timeText, true, destFolder);
                                        } else if (timeRadioId == R.id.time_radio_button_suffix) {
                                            applyTimeRule(filesToRename, timeText, false, destFolder);
                                        }
                                    }
                                    break;
                                }
                                //Remove text rule
                                case 5: {
                                    // RenameTask is a separate Runnable rather than one of the
                                    // apply methods here, so the busy state is set at this point
                                    // before its thread starts; the remove-text input is read once
                                    // and passed in.
                                    if (selectedFolder == null) {
                                        final Thread removeThread = new Thread(new RenameTask(RenamerFileIOActivity.this, filesToRename, removeTextInput.getText().toString(), null));
                                        setBusyUi();
                                        removeThread.start();
                                    } else {
                                        final Thread removeThread = new Thread(new RenameTask(RenamerFileIOActivity.this, filesToRename, removeTextInput.getText().toString(), destFolder));
                                        setBusyUi();
                                        removeThread.start();
                                    }
                                    break;
                                }
                                //Replace text rule
                                case 6: {
                                    // Find and replace texts are read here as plain strings;
                                    // applyFindReplace matches them literally, not as patterns.
                                    if (selectedFolder == null) {
                                        applyFindReplace(filesToRename, findTextInput.getText().toString(), replaceTextInput.getText().toString(), null);
                                    } else {
                                        applyFindReplace(filesToRename, findTextInput.getText().toString(), replaceTextInput.getText().toString(), destFolder);
                                    }
                                    break;
                                }
                                //Change case rule
                                case 7: {
                                    // updateExtensionCheck decides whether the case change also
                                    // reaches the extension.
                                    if (selectedFolder == null) {
                                        caseRadioId = caseRadioGroup.getCheckedRadioButtonId();
                                        if (caseRadioId == R.id.radio_button_upper_case) {
                                            applyCaseRule(filesToRename, true, updateExtensionCheck.isChecked(), null);
                                        } else if (caseRadioId == R.id.radio_button_lower_case) {
                                            applyCaseRule(filesToRename, false, updateExtensionCheck.isChecked(), null);
                                        }
                                    } else {
                                        caseRadioId = caseRadioGroup.getCheckedRadioButtonId();
                                        if (caseRadioId == R.id.radio_button_upper_case) {
                                            applyCaseRule(filesToRename, true, updateExtensionCheck.isChecked(), destFolder);
                                        } else if (caseRadioId == R.id.radio_button_lower_case) {
                                            applyCaseRule(filesToRename, false, updateExtensionCheck.isChecked(), destFolder);
                                        }
                                    }
                                    break;
                                }
                                //Add extension rule
                                case 8: {
                                    // RenameWithSuffixJob takes the destination before the
                                    // extension text, and busy state is set here for the same
                                    // reason as in case 5.
                                    if (selectedFolder == null) {
                                        final Thread renameWithSuffixJobThread = new Thread(new RenameWithSuffixJob(RenamerFileIOActivity.this, filesToRename, null, addExtensionInput.getText().toString()));
                                        setBusyUi();
                                        renameWithSuffixJobThread.start();
                                    } else {
                                        final Thread renameWithSuffixJobThread = new Thread(new RenameWithSuffixJob(RenamerFileIOActivity.this, filesToRename, destFolder, addExtensionInput.getText().toString()));
                                        setBusyUi();
                                        renameWithSuffixJobThread.start();
                                    }
                                    break;
                                }
                                case 9: {
                                    // The remove-extension job gets only the files and the
                                    // destination; it reads no rule input from the dialog.
                                    if (selectedFolder == null) {
                                        setBusyUi();
                                        final Thread renameWithPrefixJobThread = new Thread(new RenameWithPrefixJob(RenamerFileIOActivity.this, filesToRename, null));
                                        renameWithPrefixJobThread.start();
                                    } else {
                                        setBusyUi();
                                        final Thread renameWithPrefixJobThread = new Thread(new RenameWithPrefixJob(RenamerFileIOActivity.this, filesToRename, destFolder));
                                        renameWithPrefixJobThread.start();
                                    }
                                    break;
                                }
                            }
                        }
                    });
                    Button confirmNoButton = dialog.findViewById(R.id.btn_task_confirmation_dialog_no);
                    // No only closes the dialog; isRunning is already false on this path because
                    // the confirmation opens only when no job runs.
                    confirmNoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isRunning = false;
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    confirmCancel();
                }
            } else {
                isRunning = false;
                Snackbar.make(findViewById(android.R.id.content), "Please select a rule first.", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            isRunning = false;
            Snackbar.make(findViewById(android.R.id.content), "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to stop the running job. Yes clears isRunning, so the worker loops finish the
     * file in hand and skip the rest. It also sets isCanceling so back presses only show a toast,
     * and disables the rename button. No closes the dialog and the job carries on.
     */
    public final void confirmCancel() {
        final Dialog dialog = new Dialog(RenamerFileIOActivity.this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_proccess_running_alert);
        dialog.setCanceledOnTouchOutside(true);

        TextView title = dialog.findViewById(R.id.title_process_running_dialog);
        title.setText("Renamer process is running!");

        Button yesButton = dialog.findViewById(R.id.btn_process_running_dialog_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isRunning = false;
                isCanceling = true;
                renameButton.setEnabled(false);
                showToast("Job is being canceled");
                dialog.dismiss();
            }
        });

        Button noButton = dialog.findViewById(R.id.btn_process_running_dialog_no);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View myView) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    //Handle permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes each request code back to the picker that asked for it. Only the first grant
        // result is checked, so when two permissions were requested, a grant of the first one
        // opens the picker. Codes other than the two here do nothing.
        try {
            Toast toast;
            switch (requestCode) {
                case 96857: {
                    //If permission granted
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openFilePicker();
                    } else {
                        toast = Toast.makeText(RenamerFileIOActivity.this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return;
                }
                case 96863: {
                    //If permission granted
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openFolderPicker();
                    } else {
                        toast = Toast.makeText(RenamerFileIOActivity.this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Starts a new batch. Old statuses and result names are dropped so recordStatus can store
     * fresh ones, and the progress bar is sized to the file count and reset. The files are sorted
     * by the saved order before the list is attached. An empty selection only shows a toast and
     * keeps the previous batch.
     */
    @Override
    public void onFilesSelected(ArrayList<ExtendedFile> files) {
        if (files.size() > 0) {
            this.renameResults.clear();
            this.resultNames.clear();
            headerNameText.setVisibility(View.VISIBLE);
            headerNewNameText.setVisibility(View.VISIBLE);
            listBackground.setVisibility(View.INVISIBLE);
            progressBar.setMax(files.size());
            progressBar.setProgress(0);
            this.sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
            prefs.getString("File_Folder_Order", "Ascending");
            this.fileAdapter = new RenamerAdapter(RenamerFileIOActivity.this, files, null, RenamerFileIOActivity.this, true);
            this.selectedFiles = files;
            SorterDialog.FileComparator nameCompare = new SorterDialog.FileComparator(sortOrder);
            // Sorts the same list object that becomes selectedFiles, so previews and counter
            // numbering follow the saved sort order.
            Collections.sort(files, nameCompare);
            recyclerView.setAdapter(this.fileAdapter);
            // %01d means at least one digit, so 7 files print as 7.
            String fileCount = String.format("%01d", files.size());
            fileCountText.setText(fileCount);
        } else {
            Toast.makeText(RenamerFileIOActivity.this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While a job runs, back asks whether to cancel; after a cancel is confirmed it only repeats
     * the toast; otherwise the activity closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (isRunning) {
            confirmCancel();
        } else if (isCanceling) {
            showToast("Job is being canceled");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the screen to its starting state: count, destination, rule and progress are reset
     * and the list headers hidden. Sizes are read before anything is cleared because
     * notifyItemRangeRemoved needs the old counts. Each list is emptied before its adapter is
     * told, so the adapter already sees the new size.
     */
    public void BtnClear_Click(View view) {
        try {
            int renameListSize = this.selectedFiles.size();
            int resultListSize = this.resultNames.size();
            fileCountText.setText("");
            destFolderText.setText(R.string.renamer_label_select_dest_folder);
            selectedFolder = null;
            ruleId = 0;
            processedCount = 0;
            progressBar.setProgress(0);
            listBackground.setVisibility(View.VISIBLE);
            headerNameText.setVisibility(View.INVISIBLE);
            headerNewNameText.setVisibility(View.INVISIBLE);

            if (renameListSize > 0) {
                selectedFiles.clear();
                // fileAdapter is only touched when files were listed, and onFilesSelected creates
                // it whenever it stores a non-empty list.
                fileAdapter.notifyItemRangeRemoved(0, renameListSize);
            }

            if (renameResults.size() > 0) {
                renameResults.clear();
            }

            if (resultListSize > 0) {
                resultNames.clear();
                resultAdapter.notifyItemRangeRemoved(0, resultListSize);
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    public final void showToast(String string) {
        Toast.makeText(RenamerFileIOActivity.this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returning true marks the up press as handled, so the default handling does not also run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            //The home (up) button behaves like the back button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Worker for the change-case rule. In place, each file reaches its case-changed name through a
     * temporary name. With a destination folder, a case-changed copy is written there instead, and
     * counters from 0 are tried after the base name if the name is taken. includeExtension extends
     * the case change to the extension. Each handled file gets one status entry and one progress
     * step.
     */
    public final void applyCaseRule(final ArrayList<ExtendedFile> list, final boolean isUpperCase, final boolean includeExtension, final ExtendedFile destFolder) {
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            // The runnable runs on the main thread after the worker may have
                            // moved on, so it shows the name captured here.
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String baseFileName = sourceFile.getBaseName();
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (isUpperCase) {
                                    if (includeExtension) {
                                        newName = new StringBuilder().append(baseFileName).append(extension).toString().toUpperCase();
                                        //Rename through a temporary name so that a change of case alone is applied
                                        ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                        // The temporary name is newFile's string form with 1
                                        // appended, so it sits next to the target.
                                        ExtendedFile tempFile = new ExtendedFile(newFile + "1");
                                        // This rename's result is not checked. If it fails, the
                                        // temporary file does not exist, the following rename
                                        // fails and the error status is recorded.
                                        sourceFile.renameTo(tempFile);
                                        //Now rename the temporary file to the final filename
                                        if (tempFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        baseFileName = new StringBuilder().append(baseFileName.toUpperCase()).append(extension).toString();
                                        //Rename through a temporary name so that a change of case alone is applied
                                        ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), baseFileName);
                                        ExtendedFile tempFile = new ExtendedFile(newFile + "1");
                                        sourceFile.renameTo(tempFile);
                                        //Now rename the temporary file to the final filename
                                        if (tempFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                } else {
                                    if (includeExtension) {
                                        newName = new StringBuilder().append(baseFileName).append(extension).toString().toLowerCase();
                                        //Rename through a temporary name so that a change of case alone is applied
                                        ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                        ExtendedFile tempFile = new ExtendedFile(newFile + "1");
                                        sourceFile.renameTo(tempFile);
                                        //Now rename the temporary file to the final filename
                                        if (tempFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        baseFileName = new StringBuilder().append(baseFileName.toLowerCase()).append(extension).toString();
                                        //Rename through a temporary name so that a change of case alone is applied
                                        ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), baseFileName);
                                        ExtendedFile tempFile = new ExtendedFile(newFile + "1");
                                        sourceFile.renameTo(tempFile);
                                        //Now rename the temporary file to the final filename
                                        if (tempFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (isUpperCase) {
                                    if (includeExtension) {
                                        newName = new StringBuilder().append(baseFileName).append(extension).toString().toUpperCase();
                                        ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                        int counter = 0;
                                        while (newFile.exists()) {
                                            // The counter goes after the base name and the whole
                                            // name is re-cased, so if REPORT plus extension
                                            // exists, REPORT0 and then REPORT1 are tried in turn.
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(extension).toString().toUpperCase();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        newName = new StringBuilder().append(baseFileName.toUpperCase()).append(extension).toString();
                                        ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                        int counter = 0;
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName.toUpperCase()).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                } else {
                                    if (includeExtension) {
                                        newName = new StringBuilder().append(baseFileName).append(extension).toString().toLowerCase();
                                        ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                        int counter = 0;
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(extension).toString().toLowerCase();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        newName = new StringBuilder().append(baseFileName.toLowerCase()).append(extension).toString();
                                        ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                        int counter = 0;
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName.toLowerCase()).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, whether from a file check or from copyFile, becomes
                            // an Error: status for this file, and the loop moves on to the next
                            // one.
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        // Counts every handled file, whether it failed or not; files skipped after
                        // a cancel are not counted.
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads processedCount when the runnable runs, not when it was
                                // posted, so several queued posts may all show the newest count.
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                // Reached even after a cancel, because the loop keeps iterating with every
                // remaining file skipped; the flag value passed on tells the two endings apart.
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Worker for the add-date rule: the date text joins the base name through separator, either in
     * front of it or after it. Without a destination the file is renamed in its own folder; with
     * one, a copy is written there. If the first name is taken, counters from 0 go just before the
     * extension. With date text D and separator _, a taken D_report tries D_report0, then
     * D_report1.
     */
    public final void applyDateRule(final ArrayList<ExtendedFile> list, final String date, final boolean isPrefix, final ExtendedFile destFolder) {
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String baseFileName = sourceFile.getBaseName();
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(date).append(separator).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    // The free name is found with exists, and renameTo's boolean
                                    // result decides the status; a false return records the
                                    // generic error text, not an exception message.
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(date).append(separator).append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(separator).append(date).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            // Suffix conflicts put the counter after the date,
                                            // giving report_D0, report_D1 and so on before the
                                            // extension.
                                            newName = new StringBuilder().append(baseFileName).append(separator).append(date).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(date).append(separator).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        // copyFile signals failure by throwing, so reaching this
                                        // recordStatus means the copy finished; only in-place
                                        // renames can record the generic failure text.
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(date).append(separator).append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(separator).append(date).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(separator).append(date).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Worker for the add-time rule, laid out like applyDateRule except for where conflict counters
     * go. They go right after the time text when prefixing and right after the base name when
     * suffixing. With time H9-M5 and separator _, a taken H9-M5_report tries H9-M50_report, then
     * H9-M51_report.
     */
    public final void applyTimeRule(final ArrayList<ExtendedFile> list, final String time, final boolean isPrefix, final ExtendedFile destFolder) {
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String baseFileName = sourceFile.getBaseName();
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(time).append(separator).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(time).append(counter).append(separator).append(baseFileName).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(separator).append(time).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            // Suffix conflicts give report0_H9-M5, report1_H9-M5
                                            // and so on, with the counter sitting before the
                                            // separator.
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(separator).append(time).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(time).append(separator).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(time).append(counter).append(separator).append(baseFileName).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(separator).append(time).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(separator).append(time).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Worker for the add-text rule; the text joins the base name directly, as in previewAddText.
     * Conflicts append counters from 0 after the joined part, so prefix new_ on a taken new_report
     * tries new_report0, then new_report1. With an empty text in place, the first candidate is the
     * file's own name, which exists, so the file is renamed to its base name with 0 appended.
     */
    public final void applyTextRule(final ArrayList<ExtendedFile> list, final String text, final boolean isPrefix, final ExtendedFile destFolder) {
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String baseFileName = sourceFile.getBaseName();
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(text).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(text).append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(text).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(text).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (isPrefix) {
                                    newName = new StringBuilder().append(text).append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(text).append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                } else {
                                    newName = new StringBuilder().append(baseFileName).append(text).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(text).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Worker for the replace-text rule. Only files whose base name contains findString are
     * touched; every occurrence is replaced and the extension is kept. Files without a match get
     * no status and no rename but still count toward progress. Base draft_draft with find draft
     * and replace final becomes final_final.
     */
    public final void applyFindReplace(final ArrayList<ExtendedFile> list, final String findString, final String replaceString, final ExtendedFile destFolder) {
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String baseFileName = sourceFile.getBaseName();
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (baseFileName.contains(findString)) {
                                    // An empty findString matches every name, and String.replace
                                    // then puts replaceString around every character, so base ab
                                    // with X becomes XaXbX. If the result equals the original name
                                    // in place, that name exists, so the file is renamed with
                                    // counter 0 appended.
                                    baseFileName = baseFileName.replace(findString, replaceString);
                                    newName = new StringBuilder().append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (baseFileName.contains(findString)) {
                                    baseFileName = baseFileName.replace(findString, replaceString);
                                    newName = new StringBuilder().append(baseFileName).append(extension).toString();
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseFileName).append(counter).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Worker for the rename-only rule: each file gets baseName plus a number formatted with pad,
     * counting up from startNum in list order. isPrefix carries the include-extension box: true
     * appends the source extension, false leaves no extension at all. A list of one file gets
     * baseName alone with no number. Taken names are retried with counters from 0 in the same
     * padding.
     */
    public final void applyCounterRule(final ArrayList<ExtendedFile> list, final String baseName, final boolean isPrefix, final ExtendedFile destFolder, final int startNum, final String pad) {
        counterBuilder = null;
        setBusyUi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // DecimalFormat with an all-zero pattern pads with leading zeros up to the pattern
                // length and never cuts longer numbers short.
                final DecimalFormat numFormat = new DecimalFormat(pad);
                int startNumber = startNum + 0;
                for (ExtendedFile sourceFile : list) {
                    if (isRunning) {
                        try {
                            currentFileName = sourceFile.getName();
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    renamingText.setText(new StringBuilder().append(fileName).append(" is being renamed").toString());
                                }
                            });
                            String extension = sourceFile.getExtension();
                            String newName;
                            if (destFolder == null) {
                                if (isPrefix) {
                                    if (list.size() == 1) {
                                        newName = new StringBuilder().append(baseName).append(extension).toString();
                                    } else {
                                        // With baseName photo, startNum 1 and pad 000, three files
                                        // become photo001, photo002 and photo003, each followed by
                                        // its extension.
                                        newName = new StringBuilder().append(baseName).append(numFormat.format(startNumber)).append(extension).toString();
                                    }
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            // Conflict names count from 0, not from startNumber:
                                            // if photo001 is taken, photo000 is tried first, then
                                            // photo001 again, then photo002, until one is free.
                                            newName = new StringBuilder().append(baseName).append(numFormat.format(counter)).append(extension).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                } else {
                                    if (list.size() == 1) {
                                        // Without the extension, a one-file batch is renamed to
                                        // exactly baseName.
                                        newName = baseName;
                                    } else {
                                        newName = new StringBuilder().append(baseName).append(numFormat.format(startNumber)).toString();
                                    }
                                    ExtendedFile newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseName).append(numFormat.format(counter)).toString();
                                            newFile = new ExtendedFile(sourceFile.getParentFile(), newName);
                                            counter++;
                                        }
                                        if (sourceFile.renameTo(newFile)) {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: File might not exist; Or Permission denied");
                                        }
                                    }
                                }
                            } else {
                                if (isPrefix) {
                                    if (list.size() == 1) {
                                        newName = new StringBuilder().append(baseName).append(extension).toString();
                                    } else {
                                        newName = new StringBuilder().append(baseName).append(numFormat.format(startNumber)).append(extension).toString();
                                    }
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseName).append(numFormat.format(counter)).append(extension).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                } else {
                                    if (list.size() == 1) {
                                        newName = baseName;
                                    } else {
                                        newName = new StringBuilder().append(baseName).append(numFormat.format(startNumber)).toString();
                                    }
                                    ExtendedFile newFile = new ExtendedFile(destFolder, newName);
                                    int counter = 0;
                                    if (!newFile.exists()) {
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    } else {
                                        while (newFile.exists()) {
                                            newName = new StringBuilder().append(baseName).append(numFormat.format(counter)).toString();
                                            newFile = new ExtendedFile(destFolder, newName);
                                            counter++;
                                        }
                                        copyFile(RenamerFileIOActivity.this, destFolder, sourceFile, newName);
                                        recordStatus(RenamerFileIOActivity.this, currentFileName, "\nRenamed successfully");
                                    }
                                }
                            }
                            // Advances only when this file was handled without an exception, so a
                            // file that failed does not use up a number. Files are numbered in
                            // list order, which is the sorted order set in onFilesSelected.
                            startNumber++;
                        } catch (Exception e) {
                            recordStatus(RenamerFileIOActivity.this, currentFileName, "\nError: " + errorMessage(RenamerFileIOActivity.this, e));
                        }
                        incrementProgress(RenamerFileIOActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerFileIOActivity.this, isRunning);
            }
        }).start();
    }

    /**
     * Posts the busy state through uiHandler, so it is applied on the main thread in queue order
     * even when called from there. The select, rules, folder and clear controls are disabled, the
     * rename button is relabeled as cancel, and the status text and loader appear.
     */
    public final void setBusyUi() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                selectFilesButton.setEnabled(false);
                renameButton.setText(R.string.renamer_button_cancel);
                rulesButton.setEnabled(false);
                selectFolderButton.setEnabled(false);
                destFolderText.setEnabled(false);
                clearButton.setEnabled(false);
                renamingText.setVisibility(View.VISIBLE);
                processingGif.setVisibility(View.VISIBLE);
            }
        });
    }

}
