/*
 * Runs a batch renamer screen: the user picks source documents, may pick a destination folder,
 * picks one of nine rules in a rules dialog and confirms a job. Each job runs on a new thread that
 * walks the selected list once. Each document is either renamed in its own folder with
 * DocumentFile.renameTo or, when a destination was picked, copied there under the new name; a
 * taken name gets a growing index until findFile finds nothing. The worker and the main thread
 * share the volatile running and cancelling flags, processedCount, currentFileName and
 * renameResults, and the apply methods' threads touch views only through runnables posted to
 * handlers on the main looper. Preferences read in onCreate set the theme, full-screen mode, sort
 * order and the date, time and separator formats that previews and jobs use.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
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
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.filemanager.adapter.RenamerAdapter;
import app.filemanager.adapter.ResultItemAdapter;
import app.solraren.DocFilePickerDialog;
import app.solraren.FolderPickerDialog;
import app.solraren.SorterDialog;
import app.model.FileItem;
import app.util.AppHelpers;

import app.file.dialogs.AddTextRuleClickListener;
import app.file.dialogs.AddDateRuleClickListener;
import app.file.dialogs.AddTimeRuleClickListener;
import app.file.dialogs.RemoveTextRuleClickListener;
import app.file.dialogs.ReplaceTextRuleClickListener;
import app.file.dialogs.ChangeCaseRuleClickListener;
import app.file.dialogs.AddExtensionRuleClickListener;
import app.file.dialogs.RemoveExtensionRuleClickListener;
import app.file.dialogs.NewNameRuleClickListener;
import app.file.dialogs.DigitLimitWatcher;
import app.file.dialogs.DatePickerOpener;
import app.file.dialogs.TimePickerOpener;
import app.file.dialogs.ApplyRenameListener;
import app.file.dialogs.CloseDialogListener;
import app.file.dialogs.RenameStripTask;
import app.file.dialogs.RenameSuffixTask;
import app.file.dialogs.RenamePrefixTask;
import app.file.dialogs.RenameJobFinishTask;
import app.file.dialogs.RenamerDismissListener;
import app.file.dialogs.RenamerSingleStoragePermissionListener;
import app.file.dialogs.RenamerCancelListener;
import app.file.dialogs.RenamerStoragePermissionListener;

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
 * The activity passes itself as the listener to every RenamerAdapter it builds, and takes picker
 * results through onFilesSelected and onFolderSelected.
 */
public class RenamerActivity extends AppCompatActivity implements DocFilePickerDialog.PickerCallback, FolderPickerDialog.OnFolderSelectedListener, RenamerAdapter.RenamerListener {

    /**
     * btnRename has two roles: setBusyState changes its label to the cancel text, and while
     * running is set BtnRename_Click opens the cancel dialog instead of a new job. addDateButton
     * and addTimeButton belong to the rules dialog and are rebound each time it is built.
     */
    public Button btnSelectFiles, btnRules, btnSelectFolder, btnClear, btnRename, addDateButton, addTimeButton;
    /**
     * All of these fields are bound to views of the rules dialog in BtnSelectRule_Click, so they
     * refer to the dialog opened most recently and are null before the first one is opened;
     * BtnRename_Click reads them when the job is confirmed.
     */
    public EditText renameOnlyText, counterStartText, counterDigitsText, addTextField, findRemoveText,
            findText, replaceText, addExtensionText;
    /**
     * listBackground is shown while no files are listed, and processingGif shows the Glide-loaded
     * animation during a job.
     */
    public ImageView listBackground, processingGif;
    /**
     * fileBeingRenamedText receives the "<name> is being renamed" status that the worker threads
     * post per file.
     */
    public TextView fileCountText, headerName, headerNewName, destFolderText, fileBeingRenamedText;
    public RecyclerView fileRecycler;
    /**
     * The date, time and case groups are read only at confirmation time in BtnRename_Click; the
     * text group is bound but rule 2 compares prefixSuffixId instead.
     */
    public RadioGroup dateRadioGroup, textRadioGroup, timeRadioGroup, caseRadioGroup;
    /**
     * The nine rule boxes are collected in ruleCheckBoxes so that selectOnlyCheckBox can keep a
     * single one checked.
     */
    public CheckBox ruleCheck1, ruleCheck2, ruleCheck3, ruleCheck4, ruleCheck5, ruleCheck6, ruleCheck7, ruleCheck8, ruleCheck9,
            includeExtensionBox, updateExtensionBox;
    /**
     * Maximum is the size of the selected list (set in onFilesSelected), and progress follows
     * processedCount through runnables the workers post.
     */
    public ProgressBar progressBar;

    /**
     * One result message per source file name, kept in the order files were first reported; see
     * putResult for how duplicates are handled.
     */
    public Map<String, String> renameResults = new LinkedHashMap<>();

    /**
     * The very list object delivered by the picker, sorted in place in onFilesSelected; the worker
     * threads iterate it off the main thread, and BtnClear_Click empties it.
     */
    public ArrayList<FileItem> selectedFiles;
    public ArrayList<String> logList;

    /**
     * Replaced on each file pick and on each preview call, so it always refers to the adapter the
     * recycler currently shows, or to null before any pick.
     */
    public RenamerAdapter renameAdapter;
    public ResultItemAdapter logAdapter;

    /** Number of files processed so far. */
    public int processedCount = 0;

    /** UI thread handlers used to post progress/status updates. */
    public Handler progressHandler = new Handler();
    /**
     * These field initializers run while the activity is constructed on the main thread, so each
     * no-argument Handler binds to the main looper and every posted runnable runs there; uiHandler
     * carries setBusyState and the job-finish task.
     */
    public Handler uiHandler = new Handler();
    public Handler statusHandler = new Handler();

    /**
     * Written by the worker thread. The status runnables are posted with a copy of it, since by
     * the time they run the field can hold a newer name.
     */
    public String currentFileName = "";
    /**
     * Sort key for SorterDialog.SortKeyComparator; read again on every file pick, so a changed
     * preference applies to the next selection.
     */
    public String sortOrder = "";

    /** True while a rename job is actively processing files. */
    public volatile boolean running = false;

    /** True once a cancellation has been requested. */
    public volatile boolean cancelling = false;

    /**
     * Holds the "sharedPrefs" file used for the theme, full-screen, sort and format settings.
     */
    public SharedPreferences prefs;
    /**
     * Destination folder from onFolderSelected. Null means every rule renames documents in place;
     * non-null makes every rule copy into this folder instead, leaving the sources untouched.
     * BtnClear_Click sets it back to null.
     */
    public FileItem selectedFile = null;

    /**
     * Permissions required to read from and write to external storage.
     * Requested at runtime on Android 6.0+.
     */
    public String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * dateRadioId, timeRadioId and caseRadioId hold the checked ids read at confirmation;
     * getCheckedRadioButtonId gives -1 when nothing is checked, which matches no branch.
     */
    public int dateRadioId, timeRadioId, caseRadioId;
    /**
     * ruleIndex 0 means no rule is chosen, and BtnRename_Click then shows a snackbar; values 1 to
     * 9 pick a case of its dispatch switch. prefixSuffixId is compared with the prefix and suffix
     * radio ids for rule 2.
     */
    public int ruleIndex, prefixSuffixId;

    /** Shared calendar used to preview date/time rule results in pickers. */
    public final Calendar calendar = Calendar.getInstance();

    /**
     * datePattern and separator are decoded once in onCreate. dateText and timeText hold the last
     * picked or previewed text and are what the date and time jobs receive, unchanged for every
     * file.
     */
    public String datePattern, separator, dateText, timeText, textToAdd;

    /**
     * Callback invoked after the user selects a date in the date-picker dialog.
     * Formats the date per the chosen format and stores it for rule preview.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear goes in as is.
        // Setting the shared calendar lets previewDateRule, when it gets null text, reproduce the
        // same date. datePattern must be non-null, because the SimpleDateFormat constructor throws
        // NullPointerException on a null pattern; onCreate leaves it null only for a date
        // preference outside 0 to 3.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            dateText = sdf.format(calendar.getTime());
            addDateButton.setText(dateText);
        }
    };

    /**
     * Callback invoked after the user selects a time in the time-picker dialog.
     * Formats the time per the chosen format and stores it for rule preview.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Writes the picked hour and minute into the shared calendar, so previewTimeRule with null
        // text derives the same value, and then builds timeText in the layout chosen by timeFormat
        // and shows it on addTimeButton.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // hour starts as the 24-hour value; only the 12-hour cases below change it, and by
            // then the calendar already holds the 24-hour value.
            int hour = hourOfDay;
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // Hours 12 to 23 count as PM, 0 to 11 as AM.
            Boolean isPM = !(hourOfDay < 12);
            StringBuilder timePattern;

            // timeFormat is 0 to 4; any other value changes nothing, so the button shows the
            // previous timeText.
            switch (timeFormat) {
                case 0:
                    // Cases 0 to 2 start from AppHelpers.newBuilderWithInt with a label and the
                    // hour, then append a second label and the minute; the minute is appended as a
                    // plain int, so 5 stays "5" with no padding.
                    timePattern = AppHelpers.newBuilderWithInt("H", hourOfDay).append("-M").append(minute);
                    timeText = timePattern.toString();
                    break;
                case 1:
                    timePattern = AppHelpers.newBuilderWithInt("H", hourOfDay).append("_M").append(minute);
                    timeText = timePattern.toString();
                    break;
                case 2:
                    timePattern = AppHelpers.newBuilderWithInt("Hour", hourOfDay).append("-Minute").append(minute);
                    timeText = timePattern.toString();
                    break;
                case 3:
                    // 12-hour format: uses hyphen separator (e.g. "09-30 PM")
                    if (hourOfDay == 12 || hourOfDay == 0) {
                        hour = 12;
                    } else {
                        hour %= 12;
                    }
                    timeText = String.format("%02d-%02d %s", hour, minute, isPM ? "PM" : "AM");
                    break;
                case 4:
                    // 12-hour format: uses underscore separator (e.g. "09_30 PM")
                    if (hourOfDay == 12 || hourOfDay == 0) {
                        hour = 12;
                    } else {
                        hour %= 12;
                    }
                    timeText = String.format("%02d_%02d %s", hour, minute, isPM ? "PM" : "AM");
                    break;
                default:
                    break;
            }

            addTimeButton.setText(timeText);
        }
    };

    /**
     * Chooses the time layout in both onTimeSet and previewTimeRule; onCreate copies the
     * preference only for 0 to 4, so other stored values keep this 0.
     */
    public int timeFormat = 0;
    /**
     * Scratch builder for the counter's zero pattern; BtnSelectRule_Click and BtnRename_Click
     * create a new one and applyCounterRule sets it to null.
     */
    public StringBuilder counterBuffer;
    /**
     * Receives the nine rule boxes each time BtnSelectRule_Click builds the rules dialog;
     * selectOnlyCheckBox walks it.
     */
    public ArrayList<CheckBox> ruleCheckBoxes = new ArrayList<>();

    /**
     * Makes the rule boxes behave like a radio group: the box whose view id equals checkBoxId is
     * checked and all other boxes in the list are unchecked, in list order. An id that matches no
     * box unchecks every one. Any exception in the loop is shown as a toast and is not thrown on.
     */
    public static void selectOnlyCheckBox(RenamerActivity renamerActivity, ArrayList<CheckBox> ruleCheckBoxes, int checkBoxId) {
        try {
            for (CheckBox checkBox : ruleCheckBoxes) {
                if (checkBox.getId() == checkBoxId) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
        } catch (Exception e) {
            renamerActivity.showToast(e.getMessage());
        }
    }


    /**
     * Builds one preview name per selected file, in list order, and installs it on a new adapter;
     * nothing on disk changes. No separator is used: with text "new_", base "photo" and an
     * extension ".jpg", prefix gives "new_photo.jpg" and suffix gives "photonew_.jpg". An empty
     * selection produces an empty preview list.
     */
    public static void previewTextRule(RenamerActivity renamerActivity, ArrayList<FileItem> selectedFiles, String text, boolean isPrefix) {
        ArrayList<String> previewList = new ArrayList<>();

        for (FileItem selectedFile : selectedFiles) {
            String baseName = selectedFile.getBaseName();
            String extension = selectedFile.getExtension();

            StringBuilder preview = new StringBuilder();
            if (isPrefix) {
                preview.append(text).append(baseName);
            } else {
                preview.append(baseName).append(text);
            }
            // The extension is added last in both branches, so the text never lands after it.
            previewList.add(preview.append(extension).toString());
        }
        // The new adapter replaces renameAdapter, which is the one BtnClear_Click later notifies
        // when it empties selectedFiles.
        renamerActivity.renameAdapter = new RenamerAdapter(renamerActivity, selectedFiles, previewList,
                renamerActivity, true);
        renamerActivity.fileRecycler.setAdapter(renamerActivity.renameAdapter);
    }

    /**
     * Like previewTextRule, but with the separator between date and base name. Non-null text is
     * used as given. Null text formats the shared calendar with datePattern and also stores the
     * result in dateText, which the date job later receives. With separator "_" and date text D,
     * "photo.jpg" previews as "D_photo.jpg" for prefix and "photo_D.jpg" for suffix.
     */
    public static void previewDateRule(RenamerActivity renamerActivity, ArrayList<FileItem> selectedFiles, String text, boolean isPrefix) {
        ArrayList<String> previewList = new ArrayList<>();
        for (FileItem selectedFile : selectedFiles) {
            String baseName = selectedFile.getBaseName();
            String extension = selectedFile.getExtension();

            StringBuilder preview;
            if (isPrefix) {
                if (text != null) {
                    preview = AppHelpers.newBuilder(text);
                } else {
                    // Recomputed for every file from the same calendar, so each file gets the same
                    // text; the write to dateText is a side effect that outlives the preview.
                    SimpleDateFormat sdf = new SimpleDateFormat(renamerActivity.datePattern);
                    renamerActivity.dateText = sdf.format(renamerActivity.calendar.getTime());

                    preview = new StringBuilder();
                    preview.append(renamerActivity.dateText);
                }
                // Prefix layout: date, separator, base; the extension is added after the branch.
                preview.append(renamerActivity.separator).append(baseName);
            } else {
                if (text != null) {
                    // Suffix layout: base, separator, date, then the extension added below.
                    preview = new StringBuilder().append(baseName).append(renamerActivity.separator).append(text);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat(renamerActivity.datePattern);
                    renamerActivity.dateText = sdf.format(renamerActivity.calendar.getTime());

                    preview = new StringBuilder().append(baseName).append(renamerActivity.separator).append(renamerActivity.dateText);
                }
            }
            previewList.add(preview.append(extension).toString());
        }

        renamerActivity.renameAdapter = new RenamerAdapter(renamerActivity, selectedFiles, previewList,
                renamerActivity, true);
        renamerActivity.fileRecycler.setAdapter(renamerActivity.renameAdapter);
    }


    /**
     * Time counterpart of previewDateRule. Non-null text is used as given. Null text derives the
     * time from the calendar's 24-hour fields in the timeFormat layout, mirroring onTimeSet, and
     * stores it in timeText as a side effect. Prefix gives time, separator, base and extension;
     * suffix gives base, separator, time and extension.
     */
    public static void previewTimeRule(RenamerActivity renamerActivity, ArrayList<FileItem> selectedFiles, String text, boolean isPrefix) {

        ArrayList<String> previewList = new ArrayList<>();

        for (FileItem selectedFile : selectedFiles) {
            StringBuilder preview;
            String baseName = selectedFile.getBaseName();
            String extension = selectedFile.getExtension();

            if (isPrefix) {
                if (text != null) {
                    preview = AppHelpers.newBuilder(text);
                    preview.append(renamerActivity.separator).append(baseName).append(extension);
                } else {
                    // The calendar holds the last picked time, or the time when the activity was
                    // created if nothing was picked.
                    int hour = renamerActivity.calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = renamerActivity.calendar.get(Calendar.MINUTE);
                    Boolean isPM = !(hour < 12);

                    // For cases 0 to 2 the builder only produces timeText; the preview is rebuilt
                    // from timeText after the switch, so every layout ends in the same
                    // concatenation. An unknown timeFormat keeps timeText's previous value.
                    switch (renamerActivity.timeFormat) {
                        case 0:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("H", hour, "-M");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 1:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("H", hour, "_M");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 2:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("Hour", hour, "-Minute");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 3:
                            // 12-hour format: uses hyphen separator
                            if (hour == 12 || hour == 0) {
                                hour = 12;
                            } else {
                                hour %= 12;
                            }
                            renamerActivity.timeText = String.format("%02d-%02d %s", hour, minute, isPM ? "PM" : "AM");
                            break;
                        case 4:
                            // 12-hour format: uses underscore separator
                            if (hour == 12 || hour == 0) {
                                hour = 12;
                            } else {
                                hour %= 12;
                            }
                            renamerActivity.timeText = String.format("%02d_%02d %s", hour, minute, isPM ? "PM" : "AM");
                            break;
                        default:
                            break;
                    }
                    // Prefix preview with the extension appended inline.
                    preview = new StringBuilder().append(renamerActivity.timeText).append(renamerActivity.separator).append(baseName).append(extension);
                }
            } else {
                // Suffix previews get their extension after the branch, for both the given and the
                // derived text.
                if (text != null) {
                    preview = new StringBuilder().append(baseName).append(renamerActivity.separator).append(text);
                } else {
                    int hour = renamerActivity.calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = renamerActivity.calendar.get(Calendar.MINUTE);
                    Boolean isPM = !(hour < 12);

                    switch (renamerActivity.timeFormat) {
                        case 0:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("H", hour, "-M");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 1:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("H", hour, "_M");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 2:
                            preview = AppHelpers.newBuilderWithIntAndSuffix("Hour", hour, "-Minute");
                            renamerActivity.timeText = preview.append(minute).toString();
                            break;
                        case 3:
                            // 12-hour format: uses hyphen separator
                            if (hour == 12 || hour == 0) {
                                hour = 12;
                            } else {
                                hour %= 12;
                            }
                            renamerActivity.timeText = String.format("%02d-%02d %s", hour, minute, isPM ? "PM" : "AM");
                            break;
                        case 4:
                            // 12-hour format: uses underscore separator
                            if (hour == 12 || hour == 0) {
                                hour = 12;
                            } else {
                                hour %= 12;
                            }
                            renamerActivity.timeText = String.format("%02d_%02d %s", hour, minute, isPM ? "PM" : "AM");
                            break;
                        default:
                            break;
                    }
                    preview = new StringBuilder().append(baseName).append(renamerActivity.separator).append(renamerActivity.timeText);
                }
                // Only the suffix branch reaches this line; prefix previews already contain the
                // extension.
                preview.append(extension);
            }
            previewList.add(preview.toString());
        }

        renamerActivity.renameAdapter = new RenamerAdapter(renamerActivity, selectedFiles, previewList,
                renamerActivity, true);
        renamerActivity.fileRecycler.setAdapter(renamerActivity.renameAdapter);
    }

    /**
     * With updateExtension the joined name is converted, so "Photo.Jpg" becomes "PHOTO.JPG";
     * without it only the base changes, giving "PHOTO.Jpg". String.toUpperCase and toLowerCase use
     * the default locale, so results can depend on the device language. The previews are installed
     * on a new adapter the same way as the other previews.
     */
    public static void previewCaseRule(RenamerActivity renamerActivity, ArrayList<FileItem> selectedFiles, boolean isUpper, boolean updateExtension) {
        ArrayList<String> previewList = new ArrayList<>();

        for (FileItem selectedFile : selectedFiles) {
            String baseName = selectedFile.getBaseName();
            String extension = selectedFile.getExtension();


            String preview;
            StringBuilder builder = new StringBuilder();

            if (isUpper) {
                if (updateExtension) {
                    preview = builder.append(baseName).append(extension).toString().toUpperCase();
                } else {
                    preview = AppHelpers.appendTwo(builder, baseName.toUpperCase(), extension);
                }
            } else {
                if (updateExtension) {
                    preview = builder.append(baseName).append(extension).toString().toLowerCase();
                } else {
                    preview = AppHelpers.appendTwo(builder, baseName.toLowerCase(), extension);
                }
            }
            previewList.add(preview);
        }

        renamerActivity.renameAdapter = new RenamerAdapter(renamerActivity, selectedFiles, previewList,
                renamerActivity, true);
        renamerActivity.fileRecycler.setAdapter(renamerActivity.renameAdapter);
    }

    /**
     * Copies a file from one location (source) to another (destination with name).
     */
    public static void copyDocument(RenamerActivity renamerActivity, FileItem wrapperName,
                                    FileItem fileWrapperToCopy, String newFileName) throws IOException {

        ContentResolver contentResolver = renamerActivity.getContentResolver();
        // createFile can return null; then dest.getUri() below throws NullPointerException inside
        // the guarded block, so the already-open source stream is closed before the exception
        // reaches the caller's catch.
        DocumentFile dest = wrapperName.documentFile.createFile("*/*", newFileName);

        InputStream inputStream = contentResolver.openInputStream(
                fileWrapperToCopy.documentFile.getUri());
        OutputStream outputStream;
        try {
            outputStream = contentResolver.openOutputStream(
                    dest.getUri());
        } catch (IOException | RuntimeException e) {
            // The destination could not be created or opened; the open source is closed first.
            inputStream.close();
            // Rethrown so the caller records the failure for this file.
            throw e;
        }

        // 1048576 bytes is 1024 × 1024, a 1 MiB buffer allocated on every call.
        byte[] buffer = new byte[1048576];

        try {
            int bufferSize;
            // read returns -1 at end of stream, which ends the loop; each chunk is written with
            // its real length, so a short final chunk is copied exactly.
            while ((bufferSize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferSize);
            }
        } finally {
            // The finally block runs even when a read or write throws: it closes the source,
            // flushes, forces the bytes to storage when the provider gave a FileOutputStream, then
            // closes the destination.
            inputStream.close();
            outputStream.flush();
            if (outputStream instanceof FileOutputStream) {
                ((FileOutputStream) outputStream).getFD().sync();
            }
            outputStream.close();
        }
    }

    /**
     * Stores a result message for the given file name.
     * If a result already exists for that name, it is not overwritten.
     */
    public static void putResult(RenamerActivity renamerActivity, String fileName, String result) {
        // The first result for a name wins and later ones are dropped. File names are the keys, so
        // two source files with the same display name, e.g. from different folders, share one
        // entry. Called from worker threads.
        if (!renamerActivity.renameResults.containsKey(fileName)) {
            renamerActivity.renameResults.put(fileName, result);
        }
    }

    /**
     * Returns the message to show for the given error; a bad padding error gets a password hint.
     */
    public static String describeError(RenamerActivity renamerActivity, Throwable error) {
        // Every path except one returns the throwable's own message, which may be null.
        // BadPaddingException is a checked GeneralSecurityException, not a RuntimeException, so it
        // never passes this first test and reaches the branch that returns the password hint.
        if ((error instanceof IOException) || (error instanceof OutOfMemoryError) || (error instanceof InvalidAlgorithmParameterException) || (error instanceof InvalidKeyException) || (error instanceof IllegalBlockSizeException) || (error instanceof InvalidKeySpecException) || (error instanceof NoSuchAlgorithmException) || (error instanceof NoSuchPaddingException) || (error instanceof IllegalArgumentException) || ((error instanceof RuntimeException) && !(error instanceof BadPaddingException))) {
            return error.getMessage();
        }
        if (error instanceof BadPaddingException) {
            return "Incorrect password or encrypted file is altered";
        }
        return error.getMessage();
    }

    /**
     * Posts the job-finished task to the UI handler, passing whether the job was still running.
     */
    public static void notifyFinished(RenamerActivity renamerActivity, boolean wasRunning) {
        // Each worker calls this once after its loop with the current running value: true when the
        // job was not cancelled, false after showCancelDialog cleared it. The task runs on the
        // main thread through uiHandler.
        renamerActivity.uiHandler.post(new RenameJobFinishTask(renamerActivity, wasRunning));
    }

    /**
     * Clears the selected files, destination folder, rule, progress and results.
     */
    public void BtnClear_Click(View v) {
        // Sizes are read before anything is cleared because notifyItemRangeRemoved needs the old
        // counts. An exception at any step is shown as a toast and skips the remaining steps.
        try {
            int fileCount = selectedFiles.size();
            int logCount = logList.size();
            fileCountText.setText("");
            destFolderText.setText(R.string.renamer_label_select_dest_folder);
            // Setting the destination to null returns every rule to in-place renaming.
            selectedFile = null;
            // With ruleIndex 0, BtnRename_Click asks for a rule again.
            ruleIndex = 0;
            processedCount = 0;
            progressBar.setProgress(0);
            listBackground.setVisibility(View.VISIBLE);
            headerName.setVisibility(View.INVISIBLE);
            headerNewName.setVisibility(View.INVISIBLE);

            if (fileCount > 0) {
                // This empties the list object the picker delivered, since selectedFiles refers to
                // it directly.
                selectedFiles.clear();
                renameAdapter.notifyItemRangeRemoved(0, fileCount);
            }
            if (renameResults.size() > 0) {
                renameResults.clear();
            }
            if (logCount > 0) {
                logList.clear();
                logAdapter.notifyItemRangeRemoved(0, logCount);
            }

        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * On click, opens a file picker for selecting source files to rename.
     * Requests READ/WRITE storage permissions on Android 6.0+ if not already granted.
     */
    public void BtnSelectFiles_Click(View v) {
        // Runtime permissions exist from API 23 (M); below that the picker opens at once. The
        // request path is entered only when READ_EXTERNAL_STORAGE is missing, so a missing WRITE
        // permission on its own still opens the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(RenamerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Collects the ungranted entries of permissions in array order; since this branch
                // runs only when READ is missing, READ is first in the list.
                ArrayList<String> permissionsNeeded = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(RenamerActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(permission);
                    }
                }
                // Show a rationale dialog if needed, otherwise request directly.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RenamerActivity.this);
                    builder.setTitle("Permission needed");
                    builder.setMessage("This permission is needed for selecting and renaming files");
                    RenamerSingleStoragePermissionListener listener = new RenamerSingleStoragePermissionListener(RenamerActivity.this, permissionsNeeded);
                    builder.setPositiveButton("ok", listener);
                    RenamerDismissListener listener2 = new RenamerDismissListener(RenamerActivity.this);
                    builder.setNegativeButton("cancel", listener2);
                    builder.create().show();
                } else {
                    String[] permissionArray = new String[permissionsNeeded.size()];
                    // 78231 marks this as the file-picker request in onRequestPermissionsResult;
                    // toArray fills and returns the presized array.
                    requestPermissions(permissionsNeeded.toArray(permissionArray), 78231);
                }
            } else {
                openFilePicker();
            }
        } else {
            openFilePicker();
        }
    }

    /**
     * On click, opens a folder picker for selecting the destination folder.
     * Requests READ/WRITE storage permissions on Android 6.0+ if not already granted.
     */
    public void BtnSelectFolder_Click(View v) {
        // Same flow as BtnSelectFiles_Click, but the folder-specific dialog listeners are used and
        // the request code 78463 leads onRequestPermissionsResult to openFolderPicker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(RenamerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permissionsNeeded = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(RenamerActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(permission);
                    }
                }
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RenamerActivity.this);
                    builder.setTitle("Permission needed");
                    builder.setMessage("This permission is needed for selecting and renaming files");
                    RenamerStoragePermissionListener renamerStoragePermissionListener = new RenamerStoragePermissionListener(RenamerActivity.this, permissionsNeeded);
                    builder.setPositiveButton("ok", renamerStoragePermissionListener);
                    RenamerCancelListener renamerCancelListener = new RenamerCancelListener(RenamerActivity.this);
                    builder.setNegativeButton("cancel", renamerCancelListener);
                    builder.create().show();
                } else {
                    String[] stringArray = new String[permissionsNeeded.size()];
                    // 78463 is matched in onRequestPermissionsResult to open the folder picker.
                    requestPermissions(permissionsNeeded.toArray(stringArray), 78463);
                }
            } else {
                openFolderPicker();
            }
        } else {
            openFolderPicker();
        }
    }

    /**
     * On click, opens the rename rules dialog once files have been selected.
     */
    public void BtnSelectRule_Click(View v) {
        // Builds a fresh rules dialog on every click and rebinds the activity's rule fields to its
        // views, so BtnRename_Click later reads this dialog's inputs. With no selected files only
        // a snackbar is shown. Any exception while building is shown as a toast.
        try {
            if (selectedFiles.size() > 0) {
                // Each opening starts with an empty builder for the counter pattern.
                counterBuffer = new StringBuilder();

                final Dialog rulesDialog = new Dialog(RenamerActivity.this);
                // requestFeature has to run before setContentView; Android throws once content has
                // been added. requireNonNull stops here if the dialog has no window.
                Objects.requireNonNull(rulesDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                rulesDialog.setContentView(R.layout.dialog_renamer_rules);
                rulesDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                // A touch outside closes the dialog without applying anything.
                rulesDialog.setCanceledOnTouchOutside(true);

                //Initialize
                ruleCheck1 = rulesDialog.findViewById(R.id.cb_rule_1);
                // findViewById on the dialog, not the activity, because these views exist only in
                // the dialog layout.
                ruleCheck2 = rulesDialog.findViewById(R.id.cb_rule_2);
                ruleCheck3 = rulesDialog.findViewById(R.id.cb_rule_3);
                ruleCheck4 = rulesDialog.findViewById(R.id.cb_rule_4);
                ruleCheck5 = rulesDialog.findViewById(R.id.cb_rule_5);
                ruleCheck6 = rulesDialog.findViewById(R.id.cb_rule_6);
                ruleCheck7 = rulesDialog.findViewById(R.id.cb_rule_7);
                ruleCheck8 = rulesDialog.findViewById(R.id.cb_rule_8);
                ruleCheck9 = rulesDialog.findViewById(R.id.cb_rule_9);

                // Collect the rule checkboxes.
                ruleCheckBoxes.add(ruleCheck1);
                ruleCheckBoxes.add(ruleCheck2);
                ruleCheckBoxes.add(ruleCheck3);
                ruleCheckBoxes.add(ruleCheck4);
                ruleCheckBoxes.add(ruleCheck5);
                ruleCheckBoxes.add(ruleCheck6);
                ruleCheckBoxes.add(ruleCheck7);
                ruleCheckBoxes.add(ruleCheck8);
                ruleCheckBoxes.add(ruleCheck9);

                // Each box has a listener named after its rule.
                ruleCheck1.setOnClickListener(new NewNameRuleClickListener(RenamerActivity.this));
                ruleCheck2.setOnClickListener(new AddTextRuleClickListener(RenamerActivity.this));
                ruleCheck3.setOnClickListener(new AddDateRuleClickListener(RenamerActivity.this));
                ruleCheck4.setOnClickListener(new AddTimeRuleClickListener(RenamerActivity.this));
                ruleCheck5.setOnClickListener(new RemoveTextRuleClickListener(RenamerActivity.this));
                ruleCheck6.setOnClickListener(new ReplaceTextRuleClickListener(RenamerActivity.this));
                ruleCheck7.setOnClickListener(new ChangeCaseRuleClickListener(RenamerActivity.this));
                ruleCheck8.setOnClickListener(new AddExtensionRuleClickListener(RenamerActivity.this));
                ruleCheck9.setOnClickListener(new RemoveExtensionRuleClickListener(RenamerActivity.this));

                renameOnlyText = rulesDialog.findViewById(R.id.edit_text_rename_only_rule);
                counterStartText = rulesDialog.findViewById(R.id.edit_text_counter_start);
                counterDigitsText = rulesDialog.findViewById(R.id.edit_text_counter_digits);
                // The digits field is watched while typing; its parsed value becomes the zero-pad
                // width when the job starts.
                counterDigitsText.addTextChangedListener(new DigitLimitWatcher(RenamerActivity.this));

                includeExtensionBox = rulesDialog.findViewById(R.id.cb_include_extension);
                textRadioGroup = rulesDialog.findViewById(R.id.text_radio_group_renamer_frag);
                addTextField = rulesDialog.findViewById(R.id.edit_text_add_text_rule);
                dateRadioGroup = rulesDialog.findViewById(R.id.date_radio_group_renamer_frag);
                addDateButton = rulesDialog.findViewById(R.id.btn_add_date_rule);
                // addDateButton and addTimeButton also display the chosen value, since onDateSet
                // and onTimeSet write their text.
                addDateButton.setOnClickListener(new DatePickerOpener(RenamerActivity.this));
                timeRadioGroup = rulesDialog.findViewById(R.id.time_radio_group_renamer_frag);
                addTimeButton = rulesDialog.findViewById(R.id.btn_add_time_rule);
                addTimeButton.setOnClickListener(new TimePickerOpener(RenamerActivity.this));
                findRemoveText = rulesDialog.findViewById(R.id.edit_text_find_remove_rule);
                findText = rulesDialog.findViewById(R.id.edit_text_find_rule);
                replaceText = rulesDialog.findViewById(R.id.edit_text_replace_rule);
                caseRadioGroup = rulesDialog.findViewById(R.id.upper_lower_case_radio_group_renamer_frag);
                updateExtensionBox = rulesDialog.findViewById(R.id.cb_update_extension);
                addExtensionText = rulesDialog.findViewById(R.id.edit_text_add_extension_rule);

                Button applyButton = rulesDialog.findViewById(R.id.btn_rule_dialog_ok);
                // The apply listener and the cancel listener both receive the dialog so they can
                // act on it.
                applyButton.setOnClickListener(new ApplyRenameListener(RenamerActivity.this, rulesDialog));
                rulesDialog.findViewById(R.id.btn_rule_dialog_cancel).setOnClickListener(new CloseDialogListener(RenamerActivity.this, rulesDialog));

                rulesDialog.show();
            } else {
                // android.R.id.content is the activity's root view, used as the snackbar anchor.
                View rootView = RenamerActivity.this.findViewById(android.R.id.content);
                Snackbar.make(rootView, "Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Launches the picker dialog for selecting files.
     */
    public void openFilePicker() {
        // Shown through the support fragment manager under a fixed tag.
        new DocFilePickerDialog().show(getSupportFragmentManager(), "DocFilePickerDialog");
    }

    /**
     * Intercepts the back press during a running rename job.
     * Shows the cancel dialog if the job is active, a toast if cancellation is in progress,
     * or performs the normal back action when idle.
     */
    @Override
    public void onBackPressed() {
        // running is tested first: while a job runs, Back opens the cancel dialog; after a
        // confirmed cancel (running false, cancelling true) it only shows a toast; the activity
        // closes only when neither flag is set.
        if (running) {
            showCancelDialog();
        } else if (cancelling) {
            showToast("Job is being canceled");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Theme and window flags are applied before super.onCreate and setContentView, because a theme
     * takes effect only for views created after it is set. Then views are bound, the processing
     * animation is loaded and the date, time and separator preferences are decoded into the fields
     * that previews and jobs read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme_num;
        this.prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        theme_num = prefs.getInt("Theme_Num", 0);
        // Theme_Num 0 to 3 selects one of four styles; any other value makes no setTheme call and
        // keeps the current theme.
        if (theme_num == 0) {
            setTheme(R.style.AppTheme);
        } else if (theme_num == 1) {
            setTheme(R.style.PurpleLightTheme);
        } else if (theme_num == 2) {
            setTheme(R.style.DarkTheme);
        } else if (theme_num == 3) {
            setTheme(R.style.EleganceTheme);
        }

        Boolean fullScreen = this.prefs.getBoolean("Full_Screen", false);
        // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN conflict, so each branch adds one and
        // clears the other.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renamer);

        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException here if the theme provides no action bar, before the Up
        // button is enabled.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.renamer_activity_title);

        // Initialize
        listBackground = findViewById(R.id.list_bg_renamer);
        // Starts empty, so BtnSelectRule_Click and BtnRename_Click show their "select file(s)"
        // snackbars until a pick arrives.
        selectedFiles = new ArrayList<>();
        fileRecycler = findViewById(R.id.rv_list_renamer);
        fileRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // renameAdapter is still null here; RecyclerView accepts a null adapter, so the list stays
        // empty until onFilesSelected or a preview installs one.
        fileRecycler.setAdapter(renameAdapter);
        logList = new ArrayList<>();
        // logAdapter wraps logList, which BtnClear_Click and onFilesSelected clear.
        logAdapter = new ResultItemAdapter(RenamerActivity.this, logList);
        btnSelectFiles = findViewById(R.id.btn_select_renamer);
        btnRules = findViewById(R.id.btn_rules);
        btnSelectFolder = findViewById(R.id.btn_select_dest_folder_renamer);
        headerName = findViewById(R.id.header_name);
        headerNewName = findViewById(R.id.header_new_name);
        fileCountText = findViewById(R.id.txt_file_count_renamer);
        destFolderText = findViewById(R.id.txt_select_dest_folder_renamer);
        btnClear = findViewById(R.id.btn_clear_renamer);
        btnRename = findViewById(R.id.btn_rename_renamer);
        fileBeingRenamedText = findViewById(R.id.txt_file_being_renamed);
        processingGif = findViewById(R.id.image_view_processing_gif_renamer);
        // Glide plays the animated drawable in the view; setBusyState makes the view visible.
        Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);
        progressBar = findViewById(R.id.progress_bar_renamer);

        // Defaults to "Name_Ascending" when the preference is unset.
        sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        prefs.getString("File_Folder_Order", "Ascending");

        // Date, time and separator formats from the settings.
        int dateFormatNum = prefs.getInt("DFormat_Num", 0);
        int timeFormatNum = this.prefs.getInt("TFormat_Num", 0);
        int separaterNum = prefs.getInt("Separater_Num", 0);
        // Four SimpleDateFormat patterns, month-first or day-first, with a four- or two-digit
        // year; values outside 0 to 3 leave datePattern null.
        switch (dateFormatNum) {
            case 0:
                datePattern = "MM-dd-yyyy";
                break;
            case 1:
                datePattern = "dd-MM-yyyy";
                break;
            case 2:
                datePattern = "MM-dd-yy";
                break;
            case 3:
                datePattern = "dd-MM-yy";
                break;
            default:
                break;
        }

        // Copies the preference only for 0 to 4; other stored numbers keep the default 0.
        switch (timeFormatNum) {
            case 0:
                timeFormat = 0;
                break;
            case 1:
                timeFormat = 1;
                break;
            case 2:
                timeFormat = 2;
                break;
            case 3:
                timeFormat = 3;
                break;
            case 4:
                timeFormat = 4;
                break;
            default:
                break;
        }

        // Underscore, hyphen, space or no separator at all; other values leave separator null.
        switch (separaterNum) {
            case 0:
                separator = "_";
                break;
            case 1:
                separator = "-";
                break;
            case 2:
                separator = " ";
                break;
            case 3:
                separator = "";
                break;
            default:
                break;
        }
    }

    /** Increments the progress counter after each file is processed. */
    public static int incrementProcessed(RenamerActivity renamerActivity) {
        // Post-increment: returns the count before this file and leaves processedCount one higher;
        // the workers ignore the return value. The field is written on the worker thread and read
        // later by progress runnables on the main thread.
        return renamerActivity.processedCount++;
    }

    /**
     * On click, asks for confirmation and then starts the selected rename rule.
     */
    public void BtnRename_Click(View v) {
        // Three checks come before any job: files are selected, a rule is chosen (ruleIndex > 0)
        // and no job is running. A click during a job opens the cancel dialog, which matches the
        // cancel label set by setBusyState. Otherwise a confirmation dialog appears and only its
        // Yes button starts work; missing files or a missing rule lead to the single snackbar at
        // the end.
        View rootView;
        String warningMsg;
        if (selectedFiles.size() > 0) {
            if (ruleIndex > 0) {
                if (running) {
                    showCancelDialog();
                    return;
                }
                final Dialog confirmDialog = new Dialog(RenamerActivity.this);
                Objects.requireNonNull(confirmDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                confirmDialog.setContentView(R.layout.dialog_task_confirmation);
                confirmDialog.setCanceledOnTouchOutside(true);

                Button confirmYes = confirmDialog.findViewById(R.id.btn_task_confirmation_dialog_yes);
                confirmDialog.findViewById(R.id.btn_task_confirmation_dialog_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        running = false;
                        confirmDialog.dismiss();
                    }
                });
                confirmYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                        // running has to be true before a worker starts: every worker loop tests
                        // it per file, so with it false the thread would skip every file and only
                        // report the end.
                        running = true;
                        // Dispatch the rename job to the appropriate rule handler.
                        switch (ruleIndex) {
                            case 1:// Rename Only
                                // Both fields come from the rules dialog; digits sets the zero-pad
                                // width.
                                String startStr = counterStartText.getText().toString();
                                String digitsStr = counterDigitsText.getText().toString();

                                // Both counter fields must hold integers; empty or non-numeric
                                // text makes parseInt throw, which is shown as a toast and
                                // starts no job.
                                int start;
                                int digits;
                                try {
                                    start = Integer.parseInt(startStr);
                                    digits = Integer.parseInt(digitsStr);
                                } catch (NumberFormatException e) {
                                    running = false;
                                    showToast(e.getMessage());
                                    break;
                                }
                                // Digits turn into a DecimalFormat pattern of that many zeros: 3
                                // gives "000", so start 7 yields "007", "008", and so on. Zero or
                                // a negative count keeps the pattern "0", which means no padding;
                                // numbers wider than the pattern print in full, e.g. 1234 with
                                // "000".
                                String format = "0";
                                counterBuffer = new StringBuilder();
                                if (digits > 0) {
                                    for (int i = 1; i <= digits; i++) {
                                        counterBuffer.append("0");
                                    }
                                    format = counterBuffer.toString();
                                }
                                // The two calls differ only in the destination argument.
                                if (selectedFile == null) {
                                    applyCounterRule(selectedFiles, renameOnlyText.getText().toString(),
                                            includeExtensionBox.isChecked(), null, start, format);
                                } else {
                                    applyCounterRule(selectedFiles, renameOnlyText.getText().toString(),
                                            includeExtensionBox.isChecked(), selectedFile, start, format);
                                }
                                break;

                            case 2:// Add Text
                                // Apply prepend/append text to filenames.
                                if (selectedFile == null) {
                                    // If prefixSuffixId matches neither radio id, no worker starts
                                    // for rule 2.
                                    if (prefixSuffixId == R.id.radio_button_prefix) {
                                        applyTextRule(selectedFiles, addTextField.getText().toString(),
                                                true, null);
                                    } else if (prefixSuffixId == R.id.radio_button_suffix) {
                                        applyTextRule(selectedFiles, addTextField.getText().toString(),
                                                false, null);
                                    }
                                } else {
                                    if (prefixSuffixId == R.id.radio_button_prefix) {
                                        applyTextRule(selectedFiles, addTextField.getText().toString(),
                                                true, selectedFile);
                                    } else if (prefixSuffixId == R.id.radio_button_suffix) {
                                        applyTextRule(selectedFiles, addTextField.getText().toString(),
                                                false, selectedFile);
                                    }
                                }
                                break;

                            case 3:// Add Date
                                // Prepend or append the selected date to filenames.
                                if (selectedFile == null) {
                                    // The checked id is read now, so changes made in the dialog
                                    // after confirmation cannot matter.
                                    dateRadioId = dateRadioGroup.getCheckedRadioButtonId();
                                    if (dateRadioId == R.id.date_radio_button_prefix) {
                                        // dateText is the last picked or previewed date, used
                                        // unchanged for every file.
                                        applyDateRule(selectedFiles, dateText, true, null);
                                    } else if (dateRadioId == R.id.date_radio_button_suffix) {
                                        applyDateRule(selectedFiles, dateText, false, null);
                                    }
                                } else {
                                    dateRadioId = dateRadioGroup.getCheckedRadioButtonId();
                                    if (dateRadioId == R.id.date_radio_button_prefix) {
                                        applyDateRule(selectedFiles, dateText, true, selectedFile);
                                    } else if (dateRadioId == R.id.date_radio_button_suffix) {
                                        applyDateRule(selectedFiles, dateText, false, selectedFile);
                                    }
                                }
                                break;

                            case 4:// Add Time
                                // Prepend or append the selected time to filenames.
                                if (selectedFile == null) {
                                    timeRadioId = timeRadioGroup.getCheckedRadioButtonId();
                                    if (timeRadioId == R.id.time_radio_button_prefix) {
                                        // timeText is the last picked or previewed time, used
                                        // unchanged for every file.
                                        applyTimeRule(selectedFiles, timeText, true, null);
                                    } else if (timeRadioId == R.id.time_radio_button_suffix) {
                                        applyTimeRule(selectedFiles, timeText, false, null);
                                    }
                                } else {
                                    timeRadioId = timeRadioGroup.getCheckedRadioButtonId();
                                    if (timeRadioId == R.id.time_radio_button_prefix) {
                                        applyTimeRule(selectedFiles, timeText, true, selectedFile);
                                    } else if (timeRadioId == R.id.time_radio_button_suffix) {
                                        applyTimeRule(selectedFiles, timeText, false, selectedFile);
                                    }
                                }
                                break;

                            case 5:// Find / Remove
                                if (selectedFile == null) {
                                    // These task classes run on new threads after setBusyState,
                                    // with the same selected list and the same null-or-folder
                                    // destination convention as the apply methods.
                                    setBusyState();
                                    new Thread(new RenameStripTask(
                                            RenamerActivity.this, selectedFiles,
                                            findRemoveText.getText().toString(),
                                            null)).start();
                                } else {
                                    setBusyState();
                                    new Thread(new RenameStripTask(
                                            RenamerActivity.this, selectedFiles,
                                            findRemoveText.getText().toString(),
                                            selectedFile)).start();
                                }
                                break;

                            case 6:// Find / Replace
                                // Replace all occurrences of a substring in filenames.
                                if (selectedFile == null) {
                                    // Both texts are passed as typed, including empty strings; see
                                    // applyFindReplace for what an empty search text does.
                                    applyFindReplace(selectedFiles, findText.getText().toString(),
                                            replaceText.getText().toString(), null);
                                } else {
                                    applyFindReplace(selectedFiles, findText.getText().toString(),
                                            replaceText.getText().toString(), selectedFile);
                                }
                                break;

                            case 7:// Case Change
                                // Apply upper or lower case to filenames (with option to update extension).
                                if (selectedFile == null) {
                                    caseRadioId = caseRadioGroup.getCheckedRadioButtonId();
                                    if (caseRadioId == R.id.radio_button_upper_case) {
                                        // The update-extension box decides whether the extension's
                                        // case changes as well.
                                        applyCaseRule(selectedFiles, true,
                                                updateExtensionBox.isChecked(), null);
                                    } else if (caseRadioId == R.id.radio_button_lower_case) {
                                        applyCaseRule(selectedFiles, false,
                                                updateExtensionBox.isChecked(), null);
                                    }
                                } else {
                                    caseRadioId = caseRadioGroup.getCheckedRadioButtonId();
                                    if (caseRadioId == R.id.radio_button_upper_case) {
                                        applyCaseRule(selectedFiles, true,
                                                updateExtensionBox.isChecked(), selectedFile);
                                    } else if (caseRadioId == R.id.radio_button_lower_case) {
                                        applyCaseRule(selectedFiles, false,
                                                updateExtensionBox.isChecked(), selectedFile);
                                    }
                                }
                                break;

                            case 8:// Add Extension
                                if (selectedFile == null) {
                                    setBusyState();
                                    // Note the argument order: the destination comes before the
                                    // extension text, while RenameStripTask takes its text before
                                    // the destination.
                                    new Thread(new RenameSuffixTask(
                                            RenamerActivity.this, selectedFiles, null,
                                            addExtensionText.getText().toString())).start();
                                } else {
                                    setBusyState();
                                    new Thread(new RenameSuffixTask(
                                            RenamerActivity.this, selectedFiles, selectedFile,
                                            addExtensionText.getText().toString())).start();
                                }
                                break;

                            case 9:
                                if (selectedFile == null) {
                                    setBusyState();
                                    // Case 9 passes no text, only the list and the destination.
                                    new Thread(new RenamePrefixTask(
                                            RenamerActivity.this, selectedFiles, null)).start();
                                } else {
                                    setBusyState();
                                    new Thread(new RenamePrefixTask(
                                            RenamerActivity.this, selectedFiles, selectedFile)).start();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                // return skips the snackbar below, which serves only the two failure branches.
                confirmDialog.show();
                return;
            } else {
                // Both failure branches set the same anchor and differ only in the message.
                running = false;
                rootView = findViewById(android.R.id.content);
                warningMsg = "Please select a rule first.";
            }
        } else {
            running = false;
            rootView = findViewById(android.R.id.content);
            warningMsg = "Please select file(s) first.";
        }
        Snackbar.make(rootView, warningMsg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Applies date rule (prepend/append)
     */
    public final void applyDateRule(ArrayList<FileItem> fileLists, String date,
                                    boolean isPrefix, FileItem wrapperName) {
        // Shows the busy UI, then walks fileLists once on a new thread. While running holds, each
        // file's new name is date + separator + base + extension (prefix) or base + separator +
        // date + extension (suffix). If that name exists in the target folder, an index starting
        // at 0 is inserted before the extension until findFile finds nothing. Without a
        // destination the document is renamed in its parent; with one it is copied into
        // wrapperName.
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cancel does not break the loop: later files are skipped one by one by the
                // running test, and notifyFinished still runs at the end.
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            // Overwritten for each file and read by putResult; the status
                            // runnable gets its own copy, as it runs after the worker moves on.
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            // Runs later on the main thread, so the status text can lag a file or
                            // more behind the worker.
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);
                                }
                            });
                            String baseName = fileWrapperToCopy.getBaseName();
                            String extension = fileWrapperToCopy.getExtension();
                            String final_New_Name;
                            // A null wrapperName means rename in place inside each file's own
                            // parent folder.
                            if (wrapperName == null) {
                                if (isPrefix) {
                                    final_New_Name = date + separator + baseName + extension;
                                    // findFile searches the source's own parent; a new name equal
                                    // to the current one would find the file itself and go down
                                    // the numbered path.
                                    DocumentFile dostFile = fileWrapperToCopy.parent.documentFile.findFile(final_New_Name);
                                    if (dostFile == null) {
                                        // renameTo returning false is recorded as an error; the
                                        // key is currentFileName, the name the file had before the
                                        // rename.
                                        if (fileWrapperToCopy.documentFile.renameTo(final_New_Name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        // Trace with date D, separator "_" and "photo.jpg":
                                        // "D_photo.jpg" is taken, so "D_photo0.jpg" is tried, then
                                        // "D_photo1.jpg", and so on. index rises after each
                                        // lookup, and the loop leaves final_New_Name at the first
                                        // name that findFile did not find.
                                        int index = 0;
                                        while (dostFile != null) {
                                            final_New_Name = date + separator + baseName + index + extension;
                                            dostFile = fileWrapperToCopy.parent.documentFile.findFile(final_New_Name);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(final_New_Name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                } else {
                                    // Suffix layout: "photo.jpg" becomes "photo_D.jpg"; if that
                                    // exists, the candidates are "photo_D0.jpg", "photo_D1.jpg",
                                    // and so on.
                                    String other_Name = (baseName + separator + date + extension);
                                    DocumentFile file = fileWrapperToCopy.parent.documentFile.findFile(other_Name);
                                    if (file == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(other_Name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (file != null) {
                                            other_Name = baseName + separator + date + index + extension;
                                            file = fileWrapperToCopy.parent.documentFile.findFile(other_Name);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(other_Name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (isPrefix) {
                                // Copy branch: the name is checked in the destination folder, not
                                // the source's parent. Success is recorded only after copyDocument
                                // returns, and the source keeps its old name.
                                final_New_Name = date + separator + baseName + extension;
                                DocumentFile file = wrapperName.documentFile.findFile(final_New_Name);
                                if (file == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_New_Name);
                                } else {
                                    int index = 0;
                                    while (file != null) {
                                        final_New_Name = date + separator + baseName + index + extension;
                                        file = wrapperName.documentFile.findFile(final_New_Name);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_New_Name);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            } else {
                                final_New_Name = baseName + separator + date + extension;
                                DocumentFile file = wrapperName.documentFile.findFile(final_New_Name);
                                if (file == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_New_Name);
                                } else {
                                    int index = 0;
                                    while (file != null) {
                                        final_New_Name = baseName + separator + date + index + extension;
                                        file = wrapperName.documentFile.findFile(final_New_Name);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_New_Name);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                        } catch (Exception e) {
                            // Any Exception, including those from copyDocument, is recorded under
                            // this file's name with an "Error: " prefix, and the loop goes on, so
                            // one failure does not stop the job.
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        // Counted whether the file succeeded or failed, so after a full run the
                        // bar reaches the list size.
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads processedCount when the runnable runs, not when it was
                                // posted, so it can show a later count.
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                // Runs once after the loop, whether the job finished or was cancelled.
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Applies text rule (prepend/append)
     */
    public final void applyTextRule(ArrayList<FileItem> fileLists, String text,
                                    boolean isPrefix, FileItem wrapperName) {
        // Same structure as applyDateRule, but with no separator: prefix gives text + base +
        // extension, suffix gives base + text + extension, and a collision inserts the index
        // before the extension, e.g. "new_photo.jpg" taken gives "new_photo0.jpg". With empty text
        // the new name equals the current one, findFile finds the document itself, and it is
        // renamed to "photo0.jpg".
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);

                                }
                            });
                            String baseName = fileWrapperToCopy.getBaseName();
                            String extension = fileWrapperToCopy.getExtension();
                            String final_new_name;
                            if (wrapperName == null) {
                                if (isPrefix) {
                                    // Prefix layout with no separator.
                                    final_new_name = text + baseName + extension;
                                    DocumentFile documentFile = fileWrapperToCopy.parent.documentFile.findFile(final_new_name);
                                    if (documentFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(final_new_name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (documentFile != null) {
                                            final_new_name = text + baseName + index + extension;
                                            documentFile = fileWrapperToCopy.parent.documentFile.findFile(final_new_name);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(final_new_name)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                } else {
                                    // Suffix layout: "photo" with text "_v2" becomes
                                    // "photo_v2.jpg"; on a collision "photo_v20.jpg",
                                    // "photo_v21.jpg", and so on.
                                    String baseNameWithSuffix = (baseName + text + extension);
                                    DocumentFile documentFile = fileWrapperToCopy.parent.documentFile.findFile(baseNameWithSuffix);
                                    if (documentFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(baseNameWithSuffix)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (documentFile != null) {
                                            baseNameWithSuffix = baseName + text + index + extension;
                                            documentFile = fileWrapperToCopy.parent.documentFile.findFile(baseNameWithSuffix);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(baseNameWithSuffix)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (isPrefix) {
                                // Copy branch: the candidate is checked in the destination folder
                                // and the source stays unchanged.
                                final_new_name = text + baseName + extension;
                                DocumentFile documentFile = wrapperName.documentFile.findFile(final_new_name);
                                if (documentFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_new_name);
                                } else {
                                    int index = 0;
                                    while (documentFile != null) {
                                        final_new_name = text + baseName + index + extension;
                                        documentFile = wrapperName.documentFile.findFile(final_new_name);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_new_name);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            } else {
                                final_new_name = baseName + text + extension;
                                DocumentFile documentFile = wrapperName.documentFile.findFile(final_new_name);
                                if (documentFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_new_name);
                                } else {
                                    int index = 0;
                                    while (documentFile != null) {
                                        final_new_name = baseName + text + index + extension;
                                        documentFile = wrapperName.documentFile.findFile(final_new_name);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, final_new_name);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                        } catch (Exception e) {
                            // The error is recorded under the name this file had; the loop
                            // continues with the next file.
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        // Counted for failures as well as successes.
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Applies time rule (prepend/append)
     */
    public final void applyTimeRule(ArrayList<FileItem> fileLists, String time,
                                    boolean isPrefix, FileItem wrapperName) {
        // Same structure as applyDateRule, with the time text. The collision index is placed
        // differently: prefix collisions put it right after the time text, before the separator,
        // and suffix collisions right after the base name. Trace with time T, separator "_" and
        // "photo.jpg": prefix "T_photo.jpg" taken gives "T0_photo.jpg"; suffix "photo_T.jpg" taken
        // gives "photo0_T.jpg".
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);
                                }
                            });
                            String baseName = fileWrapperToCopy.getBaseName();
                            String extension = fileWrapperToCopy.getExtension();
                            // The same time text is used for every file in the job.
                            String finalNameWithTime = time;
                            String newName;

                            if (wrapperName == null) {
                                if (isPrefix) {
                                    newName = finalNameWithTime + separator + baseName + extension;
                                    DocumentFile documentFile = fileWrapperToCopy.parent.documentFile.findFile(newName);
                                    if (documentFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(newName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (documentFile != null) {
                                            // Index after the time and before the separator:
                                            // "T0_photo.jpg", "T1_photo.jpg", and so on.
                                            newName = finalNameWithTime + index + separator + baseName + extension;
                                            documentFile = fileWrapperToCopy.parent.documentFile.findFile(newName);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(newName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                } else {
                                    newName = baseName + separator + finalNameWithTime + extension;
                                    DocumentFile documentFile = fileWrapperToCopy.parent.documentFile.findFile(newName);
                                    if (documentFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(newName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (documentFile != null) {
                                            // Index after the base name and before the separator:
                                            // "photo0_T.jpg", "photo1_T.jpg", and so on.
                                            newName = baseName + index + separator + finalNameWithTime + extension;
                                            documentFile = fileWrapperToCopy.parent.documentFile.findFile(newName);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(newName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (isPrefix) {
                                // Copy branch with the same name layouts, checked in the
                                // destination folder.
                                newName = finalNameWithTime + separator + baseName + extension;
                                DocumentFile documentFile = wrapperName.documentFile.findFile(newName);
                                if (documentFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newName);
                                } else {
                                    int index = 0;
                                    while (documentFile != null) {
                                        // Same index position as the in-place prefix collision.
                                        newName = finalNameWithTime + index + separator + baseName + extension;
                                        documentFile = wrapperName.documentFile.findFile(newName);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newName);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            } else {
                                newName = baseName + separator + finalNameWithTime + extension;
                                DocumentFile documentFile = wrapperName.documentFile.findFile(newName);
                                if (documentFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newName);
                                } else {
                                    int index = 0;
                                    while (documentFile != null) {
                                        // Same index position as the in-place suffix collision.
                                        newName = baseName + index + separator + finalNameWithTime + extension;
                                        documentFile = wrapperName.documentFile.findFile(newName);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newName);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                        } catch (Exception e) {
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Applies find and replace rule
     */
    public final void applyFindReplace(ArrayList<FileItem> fileLists, String findText,
                                       String replaceText, FileItem wrapperName) {
        // Only files whose base name contains findText are touched; the others get no result entry
        // but still advance the progress count. String.replace swaps every occurrence, so find "a"
        // with "o" turns "banana" into "bonono". An empty findText is contained in every name, and
        // replace then puts replaceText before each character and at the end. The extension is
        // never searched and is appended unchanged.
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);
                                }
                            });
                            String baseName = fileWrapperToCopy.getBaseName();
                            String extension = fileWrapperToCopy.getExtension();
                            // The test and the replacement both use the base name only.
                            boolean containsText = baseName.contains(findText);
                            String newFileName;

                            if (wrapperName == null) {
                                // With no match and no destination, nothing happens to this file.
                                if (containsText) {
                                    newFileName = baseName.replace(findText, replaceText) + extension;
                                    DocumentFile dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                    if (dFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        // The replaced base name is kept so each candidate only
                                        // needs the index: "report_final.pdf" taken gives
                                        // "report_final0.pdf", then "report_final1.pdf".
                                        String namePrefix = baseName.replace(findText, replaceText);
                                        while (dFile != null) {
                                            newFileName = namePrefix + index + extension;
                                            dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (containsText) {
                                newFileName = baseName.replace(findText, replaceText) + extension;
                                DocumentFile dfile = wrapperName.documentFile.findFile(newFileName);
                                if (dfile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                } else {
                                    int index = 0;
                                    String namePrefix = baseName.replace(findText, replaceText);
                                    while (dfile != null) {
                                        // Same index placement as the in-place collision, checked
                                        // in the destination folder.
                                        newFileName = namePrefix + index + extension;
                                        dfile = wrapperName.documentFile.findFile(newFileName);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                        } catch (Exception e) {
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Applies counter(Sequential) rule
     */
    public final void applyCounterRule(ArrayList<FileItem> fileLists, String newNameBase,
                                       boolean rename_Only_includes_extension, FileItem wrapperName,
                                       int start, String suffixCount) {
        // The zero pattern has already arrived as suffixCount, so the shared builder is no longer
        // used.
        counterBuffer = null;
        // Every file gets newNameBase plus a zero-padded counter that starts at start, or just
        // newNameBase when the list holds one file. Trace with base "trip", pattern "00", start 1
        // and ".jpg" files: "trip01.jpg", "trip02.jpg", and so on. With the include-extension
        // option off the new names carry no extension at all, e.g. "trip01".
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The counter is local to this worker, so each job starts again from start.
                int counter = start;
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);
                                }
                            });
                            String extension = fileWrapperToCopy.getExtension();
                            String newFileName;

                            if (wrapperName == null) {
                                if (rename_Only_includes_extension) {
                                    // A one-file list gets the bare base: renaming one file to
                                    // "trip" gives "trip.jpg", not "trip01.jpg".
                                    if (fileLists.size() == 1) {
                                        newFileName = newNameBase + extension;
                                    } else {
                                        newFileName = newNameBase + new DecimalFormat(suffixCount).format(counter + 0) + extension;
                                    }
                                    DocumentFile dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                    if (dFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        // The collision search restarts at index 0 with the same
                                        // pattern rather than continuing from counter: if
                                        // "trip03.jpg" exists, "trip00.jpg", "trip01.jpg", and so
                                        // on are tried until one is free.
                                        int index = 0;
                                        while (dFile != null) {
                                            newFileName = newNameBase + new DecimalFormat(suffixCount).format(index) + extension;
                                            dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                } else {
                                    // Without the extension option the name is the base and the
                                    // counter only, so the document loses its extension.
                                    if (fileLists.size() == 1) {
                                        newFileName = newNameBase;
                                    } else {
                                        newFileName = newNameBase + new DecimalFormat(suffixCount).format(counter + 0);
                                    }
                                    DocumentFile dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                    if (dFile == null) {
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        int index = 0;
                                        while (dFile != null) {
                                            // Same restart-from-zero search, without an extension.
                                            newFileName = newNameBase + new DecimalFormat(suffixCount).format(index);
                                            dFile = fileWrapperToCopy.parent.documentFile.findFile(newFileName);
                                            index++;
                                        }
                                        if (fileWrapperToCopy.documentFile.renameTo(newFileName)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (rename_Only_includes_extension) {
                                // Copy branch with the same naming; the candidate is checked in
                                // the destination folder.
                                if (fileLists.size() == 1) {
                                    newFileName = newNameBase + extension;
                                } else {
                                    newFileName = newNameBase + new DecimalFormat(suffixCount).format(counter + 0) + extension;
                                }
                                DocumentFile dFile = wrapperName.documentFile.findFile(newFileName);
                                if (dFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                } else {
                                    int index = 0;
                                    while (dFile != null) {
                                        // Collision search in the destination, again restarting at
                                        // index 0.
                                        newFileName = newNameBase + new DecimalFormat(suffixCount).format(index) + extension;
                                        dFile = wrapperName.documentFile.findFile(newFileName);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            } else {
                                // Copy branch with no extension on the new name.
                                if (fileLists.size() == 1) {
                                    newFileName = newNameBase;
                                } else {
                                    newFileName = newNameBase + new DecimalFormat(suffixCount).format(counter + 0);
                                }
                                DocumentFile dFile = wrapperName.documentFile.findFile(newFileName);
                                if (dFile == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                } else {
                                    int index = 0;
                                    while (dFile != null) {
                                        newFileName = newNameBase + new DecimalFormat(suffixCount).format(index);
                                        dFile = wrapperName.documentFile.findFile(newFileName);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, newFileName);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                            // counter advances only at the end of the try block: a file whose
                            // handling threw leaves its number for the next file, while a rename
                            // that merely returned false still uses one up.
                            counter++;
                        } catch (Exception e) {
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Sets the UI to a busy/running state during rename operations.
     * Disables file selection, rules, folder selection, and clear buttons,
     * switches the rename button to "Cancel", and shows the spinner GIF.
     */
    public final void setBusyState() {
        // Posting to uiHandler applies these changes on the main thread whichever thread calls
        // this, after the current main-thread work returns. btnRename stays enabled so that it can
        // open the cancel dialog.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                btnSelectFiles.setEnabled(false);
                btnRename.setText(R.string.renamer_button_cancel);
                btnRules.setEnabled(false);
                btnSelectFolder.setEnabled(false);
                destFolderText.setEnabled(false);
                btnClear.setEnabled(false);
                fileBeingRenamedText.setVisibility(View.VISIBLE);
                processingGif.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a confirmation dialog for cancelling the running rename job.
     * If the user confirms, sets running=false and cancelling=true.
     */
    public final void showCancelDialog() {
        // Yes does not stop a worker directly: clearing running makes every worker skip its
        // remaining files while the file in progress completes, and cancelling makes onBackPressed
        // show a toast instead of closing. btnRename is disabled so no new job or second cancel
        // can start meanwhile.
        final Dialog cancelDialog = new Dialog(RenamerActivity.this);
        // The window feature and background are set before setContentView, as requestFeature
        // requires.
        Objects.requireNonNull(cancelDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        cancelDialog.setContentView(R.layout.dialog_proccess_running_alert);
        cancelDialog.setCanceledOnTouchOutside(true);

        TextView title = cancelDialog.findViewById(R.id.title_process_running_dialog);
        title.setText("Renamer process is running!");

        Button confirmYes = cancelDialog.findViewById(R.id.btn_process_running_dialog_yes);
        cancelDialog.findViewById(R.id.btn_process_running_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No leaves the job running and all flags untouched.
                cancelDialog.dismiss();
            }
        });
        confirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                running = false;
                cancelling = true;
                btnRename.setEnabled(false);
                showToast("Job is being canceled");
                cancelDialog.dismiss();
            }
        });
        cancelDialog.show();
    }

    /** Convenience wrapper for displaying a short toast message. */
    public final void showToast(String msg) {
        // Short toast with the activity as context; callers pass exception messages straight
        // through.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies case conversion(upper / lower)
     */
    public final void applyCaseRule(final ArrayList<FileItem> fileLists,
                                    final boolean useUpperCase,
                                    final boolean includesExtension,
                                    final FileItem wrapperName) {
        // In place the document is renamed twice: first to the target name plus "1", whose result
        // is ignored, then to the target name, whose result alone decides the recorded outcome.
        // When the first rename succeeds, the second starts from a name that differs from the
        // target by more than letter case. No findFile check is done in place. With a destination
        // the converted name is checked there, and on a collision the index is inserted and the
        // name converted again.
        setBusyState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileItem fileWrapperToCopy : fileLists) {
                    if (running) {
                        try {
                            currentFileName = fileWrapperToCopy.name;
                            final String fileName = currentFileName;
                            statusHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelpers helpers = null;
                                    helpers.appendToView(new StringBuilder(), fileName,
                                            " is being renamed", fileBeingRenamedText);
                                }
                            });
                            String baseName = fileWrapperToCopy.getBaseName();
                            String extension = fileWrapperToCopy.getExtension();
                            String updateCase;

                            if (wrapperName == null) {
                                if (useUpperCase) {
                                    if (includesExtension) {
                                        // Example: "Photo.jpg" is renamed to "PHOTO.JPG1" and then
                                        // to "PHOTO.JPG".
                                        updateCase = (baseName + extension).toUpperCase();
                                        fileWrapperToCopy.documentFile.renameTo(updateCase + "1");
                                        if (fileWrapperToCopy.documentFile.renameTo(updateCase)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        // Base only: "Photo.jpg" ends as "PHOTO.jpg".
                                        updateCase = baseName.toUpperCase() + extension;
                                        fileWrapperToCopy.documentFile.renameTo(updateCase + "1");
                                        if (fileWrapperToCopy.documentFile.renameTo(updateCase)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                } else {
                                    if (includesExtension) {
                                        // Example: "Photo.JPG" ends as "photo.jpg".
                                        updateCase = (baseName + extension).toLowerCase();
                                        fileWrapperToCopy.documentFile.renameTo(updateCase + "1");
                                        if (fileWrapperToCopy.documentFile.renameTo(updateCase)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    } else {
                                        // Base only: "Photo.JPG" ends as "photo.JPG".
                                        updateCase = baseName.toLowerCase() + extension;
                                        fileWrapperToCopy.documentFile.renameTo(updateCase + "1");
                                        if (fileWrapperToCopy.documentFile.renameTo(updateCase)) {
                                            putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                        } else {
                                            putResult(RenamerActivity.this, currentFileName, "\nError: File might not exist");
                                        }
                                    }
                                }
                            } else if (useUpperCase) {
                                if (includesExtension) {
                                    updateCase = (baseName + extension).toUpperCase();
                                    DocumentFile dFile = wrapperName.documentFile.findFile(updateCase);
                                    if (dFile == null) {
                                        copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                    } else {
                                        int index = 0;
                                        while (dFile != null) {
                                            // The index is added before conversion; digits are not
                                            // affected by case, so "photo" gives "PHOTO0.JPG".
                                            updateCase = (baseName + index + extension).toUpperCase();
                                            dFile = wrapperName.documentFile.findFile(updateCase);
                                            index++;
                                        }
                                        copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                    }
                                    putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                } else {
                                    updateCase = baseName.toUpperCase() + extension;
                                    DocumentFile file = wrapperName.documentFile.findFile(updateCase);
                                    if (file == null) {
                                        copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                    } else {
                                        int index = 0;
                                        while (file != null) {
                                            // The base is converted and the index and original
                                            // extension are appended: "PHOTO0.jpg".
                                            updateCase = baseName.toUpperCase() + index + extension;
                                            file = wrapperName.documentFile.findFile(updateCase);
                                            index++;
                                        }
                                        copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                    }
                                    putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                                }
                            } else if (includesExtension) {
                                updateCase = (baseName + extension).toLowerCase();
                                DocumentFile file = wrapperName.documentFile.findFile(updateCase);
                                if (file == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                } else {
                                    int index = 0;
                                    while (file != null) {
                                        // Lower-case with extension: "Photo.JPG" taken gives
                                        // "photo0.jpg".
                                        updateCase = (baseName + index + extension).toLowerCase();
                                        file = wrapperName.documentFile.findFile(updateCase);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            } else {
                                updateCase = baseName.toLowerCase() + extension;
                                DocumentFile file = wrapperName.documentFile.findFile(updateCase);
                                if (file == null) {
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                } else {
                                    int index = 0;
                                    while (file != null) {
                                        // Lower-case base with the original extension:
                                        // "photo0.JPG".
                                        updateCase = baseName.toLowerCase() + index + extension;
                                        file = wrapperName.documentFile.findFile(updateCase);
                                        index++;
                                    }
                                    copyDocument(RenamerActivity.this, wrapperName, fileWrapperToCopy, updateCase);
                                }
                                putResult(RenamerActivity.this, currentFileName, "\nRenamed successfully");
                            }
                        } catch (Exception e) {
                            putResult(RenamerActivity.this, currentFileName,
                                    ((AppHelpers) null).newBuilder("\nError: ").append(describeError(RenamerActivity.this, e)).toString());
                        }
                        incrementProcessed(RenamerActivity.this);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(processedCount);
                            }
                        });
                    }
                }
                notifyFinished(RenamerActivity.this, running);
            }
        }).start();
    }

    /**
     * Opens a dialog to select the destination folder where renamed
     * files will be saved.
     */
    public void openFolderPicker() {
        // Shown under a fixed fragment tag; the activity implements the picker's
        // OnFolderSelectedListener, whose onFolderSelected stores the choice.
        FolderPickerDialog dialogFragment = FolderPickerDialog.newInstance(1);
        dialogFragment.show(getSupportFragmentManager(),
                "DocFolderPickerDialog");
    }

    /**
     * Callback from the file picker dialog after files are selected.
     * Displays them sorted by the user's preferred sort order and updates the UI.
     */
    @Override
    public void onFilesSelected(ArrayList<FileItem> fileLists) {
        // An empty pick changes nothing except a toast, so the previous selection and results
        // stay. Otherwise old results and log entries are dropped, the headers are shown, the
        // progress range is set to the new count and the sort preference is read again.
        if (fileLists.size() > 0) {
            renameResults.clear();
            logList.clear();
            headerName.setVisibility(View.VISIBLE);
            headerNewName.setVisibility(View.VISIBLE);
            listBackground.setVisibility(View.INVISIBLE);
            progressBar.setMax(fileLists.size());
            progressBar.setProgress(0);

            sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
            prefs.getString("File_Folder_Order", "Ascending");

            // A null preview list means no new names are shown yet.
            renameAdapter = new RenamerAdapter(RenamerActivity.this, fileLists, null,
                    RenamerActivity.this, true);
            // The delivered list becomes selectedFiles itself, and the in-place sort below fixes
            // the order that previews and jobs walk.
            selectedFiles = fileLists;

            Collections.sort(fileLists, new SorterDialog.SortKeyComparator(sortOrder));
            fileRecycler.setAdapter(renameAdapter);
            // "%01d" has no padding effect here; 12 files show as "12".
            String countText = String.format("%01d", fileLists.size());
            fileCountText.setText(countText);
        } else {
            Toast.makeText(this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
        }
    }

    /** Handles back-button / home-button press in the action bar. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; sending it through onBackPressed keeps the
        // running-job guard.
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Handles the result of runtime permission requests.
     * If granted, opens the corresponding picker (file or folder);
     * otherwise shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // On the direct request path READ_EXTERNAL_STORAGE is first in the requested array,
        // because that path runs only when READ is missing, so grantResults[0] is READ's result;
        // WRITE's result is not checked. An empty grantResults, which Android delivers when the
        // request is interrupted, counts as a denial. Any exception is shown as a toast.
        try {
            if (requestCode == 78231) {// File picker permission result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                    return;
                }
                Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 78463) {// Folder picker permission result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFolderPicker();
                    return;
                }
                Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Stores the destination: from now on every rule copies into this folder instead of renaming
     * in place, until BtnClear_Click clears it. folderName is used only for the label.
     */
    @Override// FolderPickerDialog.OnFolderSelectedListener
    public void onFolderSelected(FileItem wrapperName, String folderName) {
        selectedFile = wrapperName;
        destFolderText.setText(folderName);
    }
}
