/*
 * Shows a file, named by a URI and a file name from the intent extras, in an editable text view,
 * with a background FileLoader reading it in the chosen source encoding and a FileSaver writing it
 * in the chosen target encoding. onCreate applies the stored theme and reads the extras. onStart
 * shows a placeholder and sets loading unless there are unsaved edits, and onResume then starts
 * the loader. Back, the home button and the save menu share one save dialog whose warning depends
 * on the file extension. The modified flag decides whether back asks before leaving.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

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

import app.file.dialogs.DialogDismissListener;
import app.file.dialogs.EncodingSelectListener;
import app.file.dialogs.FileLoader;
import app.file.dialogs.FileSaver;
import app.file.dialogs.ListSelectListener;
import app.file.dialogs.TextEditorDismissListener;
import app.file.dialogs.TextEditorToastTask;

import com.TelriBex.FileOpsPro.R;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

public class TextEditorActivity extends AppCompatActivity {
    public SharedPreferences prefs;
    public String fileUri;
    public String fileName;
    public String fileExtension;
    public TextView fileNameView;
    /**
     * Color resource ids picked by the theme switch in onCreate and read there as color strings; 0
     * until then.
     */
    public int backgroundColorRes = 0;
    public int textColorRes = 0;
    public ScrollView scrollView;
    public EditText editor;
    /**
     * Charset name handed to each FileLoader started in onResume; targetEncoding below is handed
     * to FileSaver on save.
     */
    public String sourceEncoding="UTF-8";
    public String targetEncoding="UTF-8";
    /**
     * True from onStart until onStop; onResume reloads only inside that window.
     */
    public boolean started = false;
    public boolean modified = false;
    /**
     * Set in onStart when there are no unsaved edits; back and save are refused with a toast
     * while it is true.
     */
    public boolean loading = false;
    /**
     * The watcher FileLoader added with the last load, which marks later edits as modified.
     */
    public TextWatcher textWatcher;

    /**
     * runOnUiThread lets the loader and saver threads call this as well as the UI thread.
     */
    public static void showToastOnUiThread(final TextEditorActivity activity, final Context context, final String message) {
        activity.runOnUiThread(new TextEditorToastTask(activity, context, message));
    }

    /**
     * Both buttons close the dialog; save clears modified, cancel only when finish_on_save then
     * also goes back.
     */
    public final void showSaveDialog(String Text, int textColor, boolean finish_on_save) {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        // A window feature has to be requested before setContentView, so this comes first.
        Objects.requireNonNull(window).requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the dialog layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_editor_save);

        TextView filename = dialog.findViewById(R.id.txt_editor_dialog_file_name);
        filename.setText(fileName);
        TextView info = dialog.findViewById(R.id.txt_editor_dialog_info);
        SpannableString spannable = new SpannableString(Text);
        // The span covers the whole message, coloring it with the caller's blue or orange-red.
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setText(spannable);
        Button button = dialog.findViewById(R.id.btn_editor_dialog_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs on its own thread; the flag is cleared, and with finish_on_save
                // the activity leaves, without waiting for the write to end.
                new Thread(new FileSaver(TextEditorActivity.this, targetEncoding)).start();
                if( finish_on_save ) {
                    modified = false;
                    dialog.dismiss();
                    // The base implementation is called directly so this class's onBackPressed
                    // checks are not run again.
                    TextEditorActivity.super.onBackPressed();
                }
                else{
                    modified = false;
                    dialog.dismiss();

                }
            }
        });

        Button discard = dialog.findViewById(R.id.btn_editor_dialog_cancel);
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With finish_on_save, cancel drops the edits: modified is cleared and the
                // activity leaves without saving.
                if( finish_on_save ) {
                    modified = false;
                    dialog.dismiss();
                    TextEditorActivity.super.onBackPressed();
                }
                else{
                    // The edits are still unsaved, so modified stays set and back asks again.
                    dialog.dismiss();

                }
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if( modified ) {
            if (!loading ) {
                fileExtension = "";
                // Only the last dot counts: "notes.old.txt" gives ".txt", "README" gives -1 and so
                // "", and "file." gives ".".
                int i = fileName.lastIndexOf(".");
                if (i != -1) {
                    fileExtension = fileName.substring(i);
                }

                if( !fileExtension.equals("")) {
                    // The comparison is case-sensitive, so ".TXT" gets the warning message.
                    if( fileExtension.equals(".txt")) {
                        String msg = "Would you like to save changes?";
                        int color = Color.parseColor("#2196F3");
                        showSaveDialog(msg, color,true);
                    } else {
                        String msg = "File might not be text based ("+ fileExtension +"), " +
                                "Saving changes might damage it! \n\n" +
                                "Would you still like to save it?";
                        int color = Color.parseColor("#FF4017");
                        showSaveDialog(msg, color,true);
                    }
                } else {
                    String msg = "File might not be text based, " +
                            "Saving changes might damage it! \n\n" +
                            "Would you still like to save it?";
                    int color = Color.parseColor("#FF4017");
                    showSaveDialog(msg, color, true);
                }
            } else {
                // While loading is set, back only shows this toast and the activity stays open.
                TextEditorActivity.showToastOnUiThread(TextEditorActivity.this, TextEditorActivity.this,"Still loading file");
            }
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate( Bundle savInst  ) {
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int themeNum = prefs.getInt("Theme_Num", 0);
        boolean fullScreen = prefs.getBoolean("Full_Screen", false);

        // setTheme has to run before super.onCreate and setContentView for the theme to apply to
        // the inflated views.
        switch (themeNum) {
            case 0:
                setTheme(R.style.AppTheme);
                backgroundColorRes = R.color.light_EditorBackColor;
                textColorRes = R.color.textColor;
                break;
            case 1:
                setTheme(R.style.PurpleLightTheme);
                backgroundColorRes = R.color.light_EditorBackColor;
                textColorRes = R.color.textColor;
                break;
            case 2:
                setTheme(R.style.DarkTheme);
                backgroundColorRes = R.color.blue_dark_EditorBackColor;
                textColorRes = R.color.blue_dark_TextColor;
                break;
            case 3:
                setTheme(R.style.EleganceTheme);
                backgroundColorRes = R.color.blue_dark_EditorBackColor;
                textColorRes = R.color.blue_dark_TextColor;
                break;
        }

        // The two flags are set as a pair so that only one of fullscreen or forced non-fullscreen
        // is in effect.
        if( fullScreen ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savInst);
        setContentView(R.layout.activity_text_editor);
        fileNameView = findViewById(R.id.txt_editor_file_name);
        // requireNonNull throws if the applied theme has no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setTitle("FileOps Text Editor");
        scrollView = findViewById(R.id.sv_editor);
        scrollView.setSmoothScrollingEnabled(true);
        editor = findViewById(R.id.edit_txt_editor);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextEditorActivity.this.showSoftKeyboard(v);
            }
        });

        // Color.parseColor needs forms such as #RRGGBB or #AARRGGBB, so these resource strings
        // must be in one of them.
        String EditorColor = getResources().getString(backgroundColorRes);
        String TextColor = getResources().getString(textColorRes);
        editor.setBackgroundColor(Color.parseColor(EditorColor));
        editor.setTextColor(Color.parseColor(TextColor));

        // A missing "SAFFileUri" extra leaves fileUri null, and onResume then shows a toast
        // instead of loading.
        fileUri = getIntent().getStringExtra("SAFFileUri");
        fileName = getIntent().getStringExtra("SAFFileName");
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Routed through onBackPressed so the home button gets the same unsaved-changes
                // prompt.
                TextEditorActivity.this.onBackPressed();
                return true;
            case R.id.btn_editor_save:
                // The dialog is offered whether or not there are edits; finish_on_save is false,
                // so the activity stays open after saving.
                if( !loading ) {
                    fileExtension = "";
                    int i = fileName.lastIndexOf(".");
                    if (i != -1) {
                        fileExtension = fileName.substring(i);
                    }

                    if( !fileExtension.equals("")) {
                        if( fileExtension.equals(".txt")) {
                            String msg = "Would you like to save changes?";
                            int color = Color.parseColor("#2196F3");
                            showSaveDialog(msg, color,false);
                        } else {
                            String msg = "File might not be text based ("+ fileExtension +"), " +
                                    "Saving changes might damage it! \n\n" +
                                    "Would you still like to save it?";
                            int color = Color.parseColor("#FF4017");
                            showSaveDialog(msg, color,false);
                        }
                    } else {
                        String msg = "File might not be text based, " +
                                "Saving changes might damage it! \n\n" +
                                "Would you still like to save it?";
                        int color = Color.parseColor("#FF4017");
                        showSaveDialog(msg, color,false);
                    }
                } else {
                    TextEditorActivity.showToastOnUiThread(TextEditorActivity.this, TextEditorActivity.this,"Still loading file");
                }
                return true;
            case R.id.btn_editor_original_encoding:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_info_outline);
                builder.setTitle("Select Encoding:");
                // availableCharsets returns a map sorted by canonical name, so the adapter lists
                // the names in that order.
                final SortedMap<String, Charset> charsets = Charset.availableCharsets();
                final ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
                for (Map.Entry<String, Charset> names : charsets.entrySet())
                    arrayAdapter.add(names.getKey());
                // The listener is given the adapter, which holds the names in the order they are
                // listed.
                builder.setAdapter(arrayAdapter, new EncodingSelectListener(this, arrayAdapter));

                builder.setNegativeButton("cancel", new DialogDismissListener(this));
                builder.show();
                return true;
            case R.id.btn_editor_target_encoding:
                // builder was declared in the previous case; all cases of a switch share one
                // scope, so it is reassigned here.
                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_info_outline);
                builder.setTitle("Save File Using This Encoding:");
                final SortedMap<String, Charset> charsets2 = Charset.availableCharsets();
                final ArrayAdapter<String> arrayAdapter2 =
                        new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
                for (Map.Entry<String, Charset> names : charsets2.entrySet())
                    arrayAdapter2.add(names.getKey());
                builder.setAdapter(arrayAdapter2, new ListSelectListener(this, arrayAdapter2));

                // This dialog uses a different dismiss listener from the source-encoding dialog.
                builder.setNegativeButton("cancel", new TextEditorDismissListener(this));
                builder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the foreground after onStart set loading clears the editor and reads the
        // file again with the current source encoding. With unsaved text onStart leaves loading
        // unset, so that text is kept.
        if(    started && loading    )
        {
            if (fileUri != null) {
                fileNameView.setText( fileName );
                // Clearing the text removes the placeholder from onStart before the loader fills
                // the editor.
                editor.setText("");
                new Thread(new FileLoader(this, sourceEncoding)).start();
            } else
                TextEditorActivity.showToastOnUiThread( TextEditorActivity.this,  TextEditorActivity.this,"File can not be found");
        }
    }

    /**
     * Drops trailing characters up to ' ', which covers spaces, tabs, line breaks and other
     * control characters. Example: "ab \n\t" has length 5, the loop stops at 2, and the result is
     * "ab". An all-blank string gives "", and a string with nothing to trim is returned as is.
     */
    public static String trimTrailing(String str) {
        int length = str.length();

        while (length > 0 && str.charAt(length - 1) <= ' ')
            length--;

        return (length < str.length()) ? str.substring(0, length ) : str ;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.text_editor_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the placeholder before onResume starts the loader, which replaces it. Unsaved edits
        // are left in place and not reloaded.
        started = true;
        // With unsaved edits, loading stays as it was, so onResume does not overwrite the edited
        // text.
        if (!modified) {
            loading = true;
            editor.setText("Loading contents...");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so onResume only reloads after a fresh onStart.
        started = false;
    }

    public void showSoftKeyboard(View view) {
        // requestFocus returns false when the view cannot take focus, and then no keyboard is
        // asked for; SHOW_IMPLICIT marks the request as not explicitly made by the user.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
