/*
 * Shows the app's settings screen and saves its choices. onCreate reads the private preferences
 * store "sharedPrefs" and applies the stored theme and full-screen flag before any view exists. It
 * then fills six spinners from string arrays and sets every control from saved values through the
 * load methods. The Apply button collects the spinner positions, the checkbox mirror fields and
 * the radio choice, and writes them back under the same keys. The Defaults button clears the store
 * and reruns the loaders so the controls show their fallback values. Integer keys hold spinner
 * positions, except the shredder key, which holds the position plus one.
 */
package com.TelriBex.FileOpsPro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Fallback position used when the theme or date-format key is missing; it is also the position
     * of the first theme.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Opened first in onCreate. Every load method and both buttons read or write through it, so it
     * must be set before any of them run.
     */
    public SharedPreferences preferences;

    public Spinner shredderPassesSpinner;
    public Spinner cryptorAlgorithmSpinner;
    public Spinner themesSpinner;
    public Spinner dateFormatSpinner;
    public Spinner timeFormatSpinner;
    public Spinner separatorsSpinner;

    public CheckBox showHiddenFilesCheckBox;
    public CheckBox showThumbnailCheckBox;
    public CheckBox fullScreenCheckBox;

    public RadioGroup fileSystemModeGroup;

    public TextView aboutVersionLink;
    public TextView aboutPrivacyLink;

    /**
     * Holds 1 or 2, matching the file-I/O and SAF radio buttons. It is forced to 2 above Android
     * Q, where the group is hidden.
     */
    public int fileSystemOpsMode;

    /**
     * Mirrors of the three checkboxes, kept current by their listeners and by
     * loadFileSystemSettings. Apply saves these fields rather than reading the checkboxes.
     */
    public boolean showHiddenFiles;
    public boolean showThumbnail;
    public boolean fullScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // The theme index is the theme spinner position saved by Apply.
        int themeNum = preferences.getInt("Theme_Num", DEFAULT_INDEX);
        boolean fullScreenStatus = preferences.getBoolean("Full_Screen", false);

        // Values 0 to 3 pick a style, and any other value keeps the manifest theme. This must run
        // before super.onCreate and setContentView so that the inflated views use the chosen
        // style.
        if (themeNum == 0)
        {
            setTheme(R.style.AppTheme);
        }
        else if (themeNum == 1)
        {
            setTheme(R.style.PurpleLightTheme);
        }
        else if (themeNum == 2)
        {
            setTheme(R.style.DarkTheme);
        }
        else if (themeNum == 3)
        {
            setTheme(R.style.EleganceTheme);
        }

        // Each branch sets one flag and clears its opposite. A full-screen choice saved earlier
        // therefore takes effect only when this screen is next created.
        if (fullScreenStatus)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Throws if the chosen theme provides no action bar. The up arrow shown here is handled in
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_activity_title);

        //region Initializing Spinners
        shredderPassesSpinner = findViewById(R.id.spinner_shredder_passes);
        // Each spinner position indexes into its string array, so saved positions depend on the
        // array order staying fixed.
        ArrayAdapter<String> shredderPassesAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.shredder_passes_times)
        );
        shredderPassesAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        shredderPassesSpinner.setAdapter(shredderPassesAdapter);

        cryptorAlgorithmSpinner = findViewById(R.id.spinner_cryptor_algorithm);
        ArrayAdapter<String> cryptorAlgorithmAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.encryption_algorithm)
        );
        cryptorAlgorithmAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        cryptorAlgorithmSpinner.setAdapter(cryptorAlgorithmAdapter);

        themesSpinner = findViewById(R.id.spinner_themes);
        ArrayAdapter<String> themesAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.themes)
        );
        themesAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        themesSpinner.setAdapter(themesAdapter);

        dateFormatSpinner = findViewById(R.id.spinner_date_format);
        ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.dateFormat)
        );
        dateFormatAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        dateFormatSpinner.setAdapter(dateFormatAdapter);

        timeFormatSpinner = findViewById(R.id.spinner_time_format);
        ArrayAdapter<String> timeFormatAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.timeFormat)
        );
        timeFormatAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        timeFormatSpinner.setAdapter(timeFormatAdapter);

        separatorsSpinner = findViewById(R.id.spinner_separaters);
        ArrayAdapter<String> separatorsAdapter = new ArrayAdapter<>(
                this,
                R.layout.settings_simple_spinner_item,
                getResources().getStringArray(R.array.separaters)
        );
        separatorsAdapter.setDropDownViewResource(R.layout.settings_simple_spinner_dropdown_item);
        separatorsSpinner.setAdapter(separatorsAdapter);

        showHiddenFilesCheckBox = findViewById(R.id.cb_show_hidden_files);
        // Only updates the mirror field; nothing is saved until Apply is pressed.
        showHiddenFilesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showHiddenFiles = isChecked;
            }
        });

        showThumbnailCheckBox = findViewById(R.id.cb_show_thumbnail);
        showThumbnailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showThumbnail = isChecked;
            }
        });

        fullScreenCheckBox = findViewById(R.id.cb_full_screen);
        fullScreenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fullScreen = isChecked;
            }
        });

        String app_name = getResources().getString(R.string.app_name);
        aboutVersionLink = findViewById(R.id.txt_about_version_link);
        // The version label is written out here and again in showAboutDialog, so both must change
        // together.
        aboutVersionLink.setText(app_name + " (Version: 1.2.1)");
        aboutVersionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutDialog();
            }
        });

        aboutPrivacyLink = findViewById(R.id.txt_about_privacy);
        aboutPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/privacy-policy/"));
                startActivity(intent);
            }
        });

        // The radio group, like the spinners and checkboxes above, must be found before the
        // loaders run, because each loader writes into these views.
        fileSystemModeGroup = findViewById(R.id.rg_file_system_mode);
        this.loadShredderPasses();
        this.loadEncryptionAlgorithm();
        this.loadTheme();
        this.loadDateFormat();
        this.loadTimeFormat();
        this.loadSeparator();
        this.loadFileSystemSettings();

        Button settingsApplyButton = findViewById(R.id.btn_setting_fragment_apply);
        settingsApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Above Android Q the radio choice is ignored and 2 is stored. At or below Q, if
                // neither button is checked, the field keeps the value from the last load.
                int pickedFileSystemMode = fileSystemModeGroup.getCheckedRadioButtonId();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                {
                    if (pickedFileSystemMode == R.id.rb_file_io_mode)
                    {
                        fileSystemOpsMode = 1;
                    }
                    else if (pickedFileSystemMode == R.id.rb_saf_mode)
                    {
                        fileSystemOpsMode = 2;
                    }
                }
                else
                {
                    fileSystemOpsMode = 2;
                }
                // Stored one-based: position 0 saves 1 and position 1 saves 2, which
                // loadShredderPasses maps back to positions.
                int pickedShredderPasses = shredderPassesSpinner.getSelectedItemPosition() + 1;
                int pickedCryptorAlg = cryptorAlgorithmSpinner.getSelectedItemPosition();

                int pickedTheme = themesSpinner.getSelectedItemPosition();
                int pickedSep = separatorsSpinner.getSelectedItemPosition();
                int pickedDateFormat = dateFormatSpinner.getSelectedItemPosition();
                int pickedTimeFormat = timeFormatSpinner.getSelectedItemPosition();

                boolean showHiddenFiles = SettingsActivity.this.showHiddenFiles;
                boolean showThumb = SettingsActivity.this.showThumbnail;
                boolean isFullScreen = SettingsActivity.this.fullScreen;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("Shredder_Passes", pickedShredderPasses);
                editor.putInt("Encryption_Algorithm", pickedCryptorAlg);
                editor.putInt("Theme_Num", pickedTheme);
                editor.putInt("Separater_Num", pickedSep);
                editor.putInt("DFormat_Num", pickedDateFormat);
                editor.putInt("TFormat_Num", pickedTimeFormat);

                editor.putBoolean("Show_Hid_Files", showHiddenFiles);
                editor.putBoolean("Show_File_Thumbnail", showThumb);
                editor.putBoolean("Full_Screen", isFullScreen);
                editor.putInt("File_System_Ops_Mode", fileSystemOpsMode);

                // apply() updates the in-memory store at once and writes to disk in the
                // background. Theme and full screen are only read in onCreate, which is why the
                // toast asks for a restart.
                editor.apply();
                Toast.makeText(SettingsActivity.this, "Restart app to fully apply changes", Toast.LENGTH_SHORT).show();
            }
        });

        //region Default button
        Button setDefaultSettingsButton = findViewById(R.id.btn_setting_fragment_set_defaults);
        setDefaultSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // clear() removes every key in "sharedPrefs", not only the ones this screen
                // writes.
                editor.clear();
                editor.apply();

                // Because apply() has already cleared the in-memory values, each loader now gets
                // its fallback: separator 2, time format 3, shredder passes 1 (position 0),
                // thumbnails on and mode 1. Nothing is saved again, and the current theme and
                // window flags stay until the screen is recreated.
                loadShredderPasses();
                loadEncryptionAlgorithm();
                loadTheme();
                loadDateFormat();
                loadTimeFormat();
                loadSeparator();
                loadFileSystemSettings();
                Toast.makeText(SettingsActivity.this, "Default settings restored.", Toast.LENGTH_SHORT).show();
            }
        });
        //endregion
    }

    /**
     * Builds a title-less dialog with a transparent window background, so only the layout's own
     * shape shows. Each link opens an external viewer, and the close button dismisses the dialog.
     */
    public final void showAboutDialog()
    {
        final Dialog aboutDialog = new Dialog(SettingsActivity.this);
        // requestFeature must come before setContentView, or the window rejects it.
        Objects.requireNonNull(aboutDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.setContentView(R.layout.dialog_settings_about);
        TextView versionTextView = aboutDialog.findViewById(R.id.txt_about_dialog_version);
        versionTextView.setText("Version: 1.2.1");

        TextView websiteLink = aboutDialog.findViewById(R.id.txt_about_dialog_website_link);
        websiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example"));
                startActivity(intent);
            }
        });

        TextView changeLogLink = aboutDialog.findViewById(R.id.txt_about_dialog_change_log_link);
        changeLogLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/apps/fileops_pro/change_log.txt"));
                startActivity(intent);
            }
        });

        TextView softwareLicenseLink = aboutDialog.findViewById(R.id.txt_about_dialog_software_license_link);
        softwareLicenseLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/apps/fileops_pro/software_license.txt"));
                startActivity(intent);
            }
        });

        Button aboutDialogCloseButton = aboutDialog.findViewById(R.id.btn_about_dialog_close);
        aboutDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutDialog.dismiss();
            }
        });

        aboutDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Routes back through the dispatcher so that registered callbacks get the first chance.
        // The up arrow also reaches this method.
        getOnBackPressedDispatcher().onBackPressed();
    }

    //region Load settings
    public final void loadEncryptionAlgorithm() {
        // Only positions 0 and 1 are handled. Any other stored value leaves the spinner at its
        // current selection.
        int cryptorAlgorithmPos = preferences.getInt("Encryption_Algorithm", 0);
        if ( cryptorAlgorithmPos == 0 ) {
            cryptorAlgorithmSpinner.setSelection(0);
        } else if (cryptorAlgorithmPos == 1){
            cryptorAlgorithmSpinner.setSelection(1);
        }
    }

    public final void loadFileSystemSettings() {
        // Fallbacks are hidden files off, thumbnails on, full screen off and mode 1. setChecked
        // fires the listeners only when the state changes, and they write the same values back.
        showHiddenFiles = preferences.getBoolean("Show_Hid_Files", false);
        showThumbnail = preferences.getBoolean("Show_File_Thumbnail", true);
        fullScreen = preferences.getBoolean("Full_Screen", false);

        fileSystemOpsMode = preferences.getInt("File_System_Ops_Mode", 1);

        showHiddenFilesCheckBox.setChecked(showHiddenFiles);
        showThumbnailCheckBox.setChecked(showThumbnail);
        fullScreenCheckBox.setChecked(fullScreen);

        // Above Android Q the group is hidden and the mode forced to 2 before the switch, so the
        // radio group is never checked there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            fileSystemModeGroup.setVisibility(View.GONE);
            fileSystemOpsMode = 2;
            return;
        }

        // Values other than 1 or 2 leave the group's current check unchanged.
        switch (fileSystemOpsMode)
        {
            case 1:
                fileSystemModeGroup.check(R.id.rb_file_io_mode);
                break;
            case 2:
                fileSystemModeGroup.check(R.id.rb_saf_mode);
                break;
        }
    }


    public final void loadDateFormat() {
        // Positions 0 to 3 are applied, and a missing key gives position 0.
        int dateFormatPos = preferences.getInt("DFormat_Num", DEFAULT_INDEX);
        if (dateFormatPos == 0) {
            dateFormatSpinner.setSelection(0);
        } else if ( dateFormatPos == 1){
            dateFormatSpinner.setSelection(1);
        } else if ( dateFormatPos == 2){
            dateFormatSpinner.setSelection(2);
        } else if ( dateFormatPos == 3){
            dateFormatSpinner.setSelection(3);
        }
    }

    public final void loadSeparator() {
        // A missing key gives position 2. Values outside 0 to 3 are ignored.
        int sepPos = preferences.getInt("Separater_Num", 2);
        if ( sepPos == 0 ) {
            separatorsSpinner.setSelection(0);
        } else if (sepPos == 1) {
            separatorsSpinner.setSelection(1);
        } else if (sepPos == 2) {
            separatorsSpinner.setSelection(2);
        } else if (sepPos == 3) {
            separatorsSpinner.setSelection(3);
        } 
    }

    public final void loadShredderPasses() {
        // The stored value is a pass count, not a position: 1 selects position 0 and 2 selects
        // position 1. Other values leave the spinner as it is.
        int shredderPasses = preferences.getInt("Shredder_Passes", 1);

        if ( shredderPasses == 1 ) {
            shredderPassesSpinner.setSelection(0);
        } else if (shredderPasses == 2){
            shredderPassesSpinner.setSelection(1);
        }
    }

    public final void loadTheme() {
        // Uses the same key and the same 0-to-3 range as the style choice in onCreate, so the
        // spinner and the active theme agree once the screen is rebuilt.
        int themeNum = preferences.getInt("Theme_Num", DEFAULT_INDEX);
        if ( themeNum == 0 ) {
            themesSpinner.setSelection(0);
        } else if (themeNum == 1){
            themesSpinner.setSelection(1);
        } else if (themeNum == 2){
            themesSpinner.setSelection(2);
        }else if (themeNum == 3){
            themesSpinner.setSelection(3);
        }
    }

    public final void loadTimeFormat() {
        // A missing key gives position 3, and positions 0 to 4 are applied.
        int timeFormatPos = preferences.getInt("TFormat_Num", 3);
        if (timeFormatPos == 0) {
            timeFormatSpinner.setSelection(0);
        } else if ( timeFormatPos == 1){
            timeFormatSpinner.setSelection(1);
        } else if ( timeFormatPos == 2){
            timeFormatSpinner.setSelection(2);
        } else if ( timeFormatPos == 3){
            timeFormatSpinner.setSelection(3);
        } else if ( timeFormatPos == 4){
            timeFormatSpinner.setSelection(4);
        }
    }
    //endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu whose about item opens the same dialog as the version link.
        getMenuInflater().inflate(R.menu.settings_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch on resource ids works only while those ids are compile-time constants.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.btn_settings_activity_about:
                showAboutDialog();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
