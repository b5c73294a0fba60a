/*
 * Runs a text editor screen for the file whose path arrives in the "FilePath" intent extra. It
 * loads the file on a worker thread in a chosen source encoding and writes it back on a worker
 * thread in a chosen target encoding. onCreate applies the stored theme and fullscreen preferences
 * and builds the file object. onStart and onResume together decide when a reload happens, while
 * the menu, the back button and showSaveDialog decide when a save happens. The public fields,
 * above all the isStarted, isLoading and isModified flags, are state that the helper runnables and
 * listeners can reach through the activity they are given.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.fileio.actions.DismissEditorDialogListener;
import app.fileio.actions.DismissTextEditorListener;
import app.fileio.actions.FileLoadRunnable;
import app.fileio.actions.ReloadEncodingListener;
import app.fileio.actions.SaveEncodingListener;
import app.fileio.actions.SaveTextFileTask;
import app.fileio.actions.TextEditorToastRunnable;
import app.fileio.file.ExtendedFile;

import com.TelriBex.FileOpsPro.R;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

public class FileIOTextEditorActivity extends AppCompatActivity {
    public ScrollView scrollView;
    public EditText editText;
    public SharedPreferences prefs;
    public String filePath;
    public ExtendedFile file;
    public String fileName;
    public String fileExtension;
    public TextView fileNameView;
    /**
     * originalEncoding is the charset handed to FileLoadRunnable on each reload, and
     * targetEncoding is the one handed to SaveTextFileTask on each save; both start as UTF-8.
     */
    public String originalEncoding = "UTF-8";
    public String targetEncoding = "UTF-8";
    /**
     * isStarted tracks onStart/onStop, isLoading blocks saving while a load may be pending, and
     * isModified makes back and Up prompt before leaving.
     */
    public boolean isStarted = false;
    public boolean isLoading = false;
    public boolean isModified = false;
    // The watcher FileLoadRunnable added with the last load, which sets isModified on edits.
    public TextWatcher textWatcher;
    /**
     * Colour resource ids chosen from the theme number in onCreate and read there to colour the
     * editor.
     */
    public int backColorRes = 0;
    public int textColorRes = 0;

    /**
     * Posting through runOnUiThread lets worker threads such as the load and save tasks call this
     * without touching views off the main thread.
     */
    public static void showMessage(FileIOTextEditorActivity activity, Context packageContext, String message) {
        activity.runOnUiThread(new TextEditorToastRunnable(activity, packageContext, message));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_editor_menu, menu);
        return true;
    }

    @Override
    public void onStart(){
        super.onStart();
        // isLoading is set at each start without unsaved edits, so onResume reloads the file and
        // save and back-with-changes are refused until it is cleared again.
        isStarted = true;
        if (!isModified) {
            isLoading = true;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the private "sharedPrefs" file, where a missing Theme_Num falls back to 0 and a
        // missing Full_Screen falls back to false.
        this.prefs = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int themeNum = prefs.getInt("Theme_Num" , 0);
        boolean fullScreen = prefs.getBoolean("Full_Screen" , false);

        // Themes 0 and 1 share the light editor colours, and themes 2 and 3 share the dark ones.
        if (themeNum == 0) {
            setTheme(R.style.AppTheme);
            this.backColorRes = R.color.light_EditorBackColor;
            this.textColorRes = R.color.textColor;
        } else if (themeNum == 1) {
            setTheme(R.style.PurpleLightTheme);
            this.backColorRes = R.color.light_EditorBackColor;
            this.textColorRes = R.color.textColor;
        } else if (themeNum == 2) {
            setTheme(R.style.DarkTheme);
            this.backColorRes = R.color.blue_dark_EditorBackColor;
            this.textColorRes = R.color.blue_dark_TextColor;
        } else if (themeNum == 3) {
            setTheme(R.style.EleganceTheme);
            this.backColorRes = R.color.blue_dark_EditorBackColor;
            this.textColorRes = R.color.blue_dark_TextColor;
        }

        // Each branch sets one window flag and clears the opposite one, so the window ends in a
        // single mode whatever flags it had before.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // setTheme above must run before super.onCreate and setContentView, or the inflated views
        // would not pick up the chosen theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        this.fileNameView = findViewById(R.id.txt_editor_file_name);

        // requireNonNull throws at once if the applied theme supplies no action bar, instead of
        // failing later on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.setTitle("FileOps Text Editor");
        this.scrollView = this.findViewById(R.id.sv_editor);
        this.scrollView.setSmoothScrollingEnabled(true);
        this.editText = this.findViewById(R.id.edit_txt_editor);

        this.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(v);
            }
        });

        // The colour resources are read as strings and parsed with Color.parseColor, so each must
        // hold a form it accepts, such as "#RRGGBB".
        String finalBackColor = FileIOTextEditorActivity.this.getResources().getString(this.backColorRes);
        String finalTextColor = FileIOTextEditorActivity.this.getResources().getString(this.textColorRes);

        this.editText.setBackgroundColor(Color.parseColor(finalBackColor));
        this.editText.setTextColor(Color.parseColor(finalTextColor));

        // When the extra is missing, filePath stays null, so file and fileName stay null as well,
        // and onResume shows "File can not be found" instead of loading.
        this.filePath = getIntent().getStringExtra("FilePath");

        if (this.filePath != null) {
            this.file = new ExtendedFile(this.filePath);
            this.fileName = this.file.getName();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // A reload needs both flags: isStarted confirms the activity passed onStart, and isLoading
        // is only set there when no edits are pending.
        if (this.isStarted && this.isLoading) {
            if (this.filePath != null) {
                this.fileNameView.setText(this.file.getName());
                // Local copies fix the path and encoding at the moment the thread is created, so a
                // later change to originalEncoding affects only the next load.
                String filePath = this.file.getAbsolutePath();
                String originalEncoding = this.originalEncoding;
                // This reloads the file on a worker thread every time the activity resumes after
                // onStart set isLoading, using the current originalEncoding. Text in the editor is
                // replaced by the file's contents; unsaved edits left isLoading unset and are kept.
                new Thread(new FileLoadRunnable(this, filePath, originalEncoding)).start();
            } else {
                runOnUiThread(new TextEditorToastRunnable(FileIOTextEditorActivity.this, FileIOTextEditorActivity.this, "File can not be found"));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        switch (id) {
            case R.id.btn_editor_save:
                // Saving is refused with a toast while isLoading is set, so a load still in flight
                // cannot be overwritten by a save of partial text.
                if (!this.isLoading) {
                    // The extension is the text from the last dot on. For example, "notes.txt"
                    // gives ".txt" and the blue prompt, "data.tar.gz" gives ".gz" and the orange
                    // warning, and "README" gives "" and the warning. The match is case-sensitive,
                    // so ".TXT" also gets the warning.
                    int lastIndexOf = this.fileName.lastIndexOf(".");
                    if (lastIndexOf != -1) {
                        this.fileExtension = this.fileName.substring(lastIndexOf);
                    } else {
                        this.fileExtension = "";
                    }

                    if (!this.fileExtension.equals("")) {
                        if (!this.fileExtension.equals(".txt")) {
                            // Passing false keeps the editor open after the dialog closes,
                            // whichever button is pressed.
                            this.showSaveDialog("File might not be text based ("
                                    + this.fileExtension + "), Saving changes might damage it! \n\nWould you still like to save it?", Color.parseColor("#FF4017"), false);
                        } else {
                            this.showSaveDialog("Would you like to save changes?", Color.parseColor("#2196F3"), false);
                        }
                    } else {
                        this.showSaveDialog("File might not be text based, Saving changes might damage it! \n\nWould you still like to save it?", Color.parseColor("#FF4017"), false);
                    }
                } else {
                    FileIOTextEditorActivity.this.runOnUiThread(new TextEditorToastRunnable(FileIOTextEditorActivity.this, FileIOTextEditorActivity.this, "Still loading file"));
                }
                return true;
            case R.id.btn_editor_original_encoding:
                // Lists every charset name from Charset.availableCharsets in the map's sorted
                // order, as single-choice rows; the picked row is handled by
                // ReloadEncodingListener.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.drawable.ic_info_outline);
                alertDialogBuilder.setTitle("Select Encoding:");
                SortedMap<String,Charset> charsetList = Charset.availableCharsets();
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

                for (Map.Entry<String, Charset> stringCharsetEntry : charsetList.entrySet()) {
                    adapter.add(stringCharsetEntry.getKey());
                }

                final ReloadEncodingListener onClickListener = new ReloadEncodingListener(this, adapter);
                alertDialogBuilder.setAdapter(adapter, onClickListener);
                alertDialogBuilder.setNegativeButton("cancel", new DismissEditorDialogListener(this));
                alertDialogBuilder.show();
                return true;
            case R.id.btn_editor_target_encoding:
                // Builds the same charset list for the save encoding, but the choice goes to
                // SaveEncodingListener and cancel uses DismissTextEditorListener instead of
                // DismissEditorDialogListener.
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
                alertDialog2.setIcon(R.drawable.ic_info_outline);
                alertDialog2.setTitle("Save File Using This Encoding:");
                SortedMap<String,Charset> charsetList2 = Charset.availableCharsets();
                final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

                for (Map.Entry<String, Charset> stringCharsetEntry : charsetList2.entrySet()) {
                    adapter2.add(stringCharsetEntry.getKey());
                }

                final SaveEncodingListener onClickListener2 = new SaveEncodingListener(this, adapter2);
                alertDialog2.setAdapter(adapter2, onClickListener2);
                alertDialog2.setNegativeButton("cancel", new DismissTextEditorListener(this));
                alertDialog2.show();
                return true;
            // The Up arrow goes through onBackPressed, so unsaved changes get the same save prompt
            // as the hardware back button.
            case android.R.id.home:
                FileIOTextEditorActivity.this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Strips trailing whitespace and control characters.
    public static String trimTrailing(String inputString)
    {
        // Characters at or below ' ' (space, tab, newline and other control characters) are
        // counted off from the end. For example, "ab \n" stops at len 2 and returns "ab", and an
        // all-blank string returns "". When nothing is trimmed, the same instance is returned.
        int len = inputString.length();
        while ((len > 0) && (inputString.charAt(len-1) <= ' ')) {
            --len;
        }
        return (len < inputString.length()) ? inputString.substring(0, len) : inputString;
    }

    public void showSoftKeyboard(View view) {
        // If the view cannot take focus, the keyboard is not requested at all.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Only an editor with pending edits prompts, and only when no load is pending; otherwise
        // back behaves normally.
        if (this.isModified) {
            if (!this.isLoading) {
                // Uses the same extension rules as the save menu item, but passes true so that the
                // activity is left after the dialog.
                int lastIndexOf = this.fileName.lastIndexOf(".");
                if (lastIndexOf != -1) {
                    this.fileExtension = this.fileName.substring(lastIndexOf);
                } else {
                    this.fileExtension = "";
                }

                if (!this.fileExtension.equals("")) {
                    if (!this.fileExtension.equals(".txt")) {
                        this.showSaveDialog("File might not be text based ("
                                + this.fileExtension + "), Saving changes might damage it! \n\nWould you still like to save it?", Color.parseColor("#FF4017"), true);
                    } else {
                        this.showSaveDialog("Would you like to save changes?", Color.parseColor("#2196F3"), true);
                    }
                } else {
                    this.showSaveDialog("File might not be text based, Saving changes might damage it! \n\nWould you still like to save it?", Color.parseColor("#FF4017"), true);
                }
            } else {
                FileIOTextEditorActivity.this.runOnUiThread(new TextEditorToastRunnable(FileIOTextEditorActivity.this, FileIOTextEditorActivity.this, "Still loading file"));
            }
        }
        else {
            super.onBackPressed();
        }
    }

    // When onBackPressed is set, the editor is left after either button closes the dialog.
    public final void showSaveDialog(String text, int textColor, boolean onBackPressed) {
        // The title bar is removed and the window background made transparent, so only the
        // dialog_editor_save layout is visible; requestFeature must come before setContentView.
        final Dialog dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_editor_save);
        ((TextView) dialog.findViewById(R.id.txt_editor_dialog_file_name)).setText(this.file.getName());
        TextView textView = dialog.findViewById(R.id.txt_editor_dialog_info);
        SpannableString spannable = new SpannableString(text);
        // The span colours the whole message, with orange-red for the might-not-be-text warning
        // and blue for the plain prompt.
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        Button doneBtn = dialog.findViewById(R.id.btn_editor_dialog_save);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save uses filePath and targetEncoding as they are at click time. isModified
                // is cleared and the dialog closed right away, without waiting for the worker
                // thread to finish writing.
                new Thread(new SaveTextFileTask(FileIOTextEditorActivity.this, FileIOTextEditorActivity.this.filePath, FileIOTextEditorActivity.this.targetEncoding)).start();

                if (onBackPressed) {
                    isModified = false;
                    dialog.dismiss();
                    // Calling the superclass version skips this class's onBackPressed, which would
                    // otherwise check the flags again and could show another prompt.
                    FileIOTextEditorActivity.super.onBackPressed();
                } else {
                    isModified = false;
                    dialog.dismiss();
                }
            }
        });

        Button cancelBtn = dialog.findViewById(R.id.btn_editor_dialog_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves isModified set, so a later back press asks again.
                if (onBackPressed) {
                    // On the back path, Cancel means leave without saving: the flag is cleared and
                    // the activity is left, and nothing is written.
                    isModified = false;
                    dialog.dismiss();
                    FileIOTextEditorActivity.super.onBackPressed();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
}
