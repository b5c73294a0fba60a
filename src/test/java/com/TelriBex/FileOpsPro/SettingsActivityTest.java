/*
 * Checks the settings screen against the "sharedPrefs" preferences file. apply sets every spinner
 * and checkbox on the screen and clicks the apply button, and the tests then read the stored keys
 * back or start a new screen to see them loaded again. The defaults button is checked to clear the
 * whole file and reset the widgets. The about dialog and the text links are checked through the
 * VIEW intents they start, read with assertView.
 */
package com.TelriBex.FileOpsPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Only the theme, shredder passes and hidden-files choice vary between calls; the other
     * widgets always get the same fixed values.
     */
    private void apply(SettingsActivity act, int theme, int passes, boolean hidden) {
        ((Spinner) act.findViewById(R.id.spinner_themes)).setSelection(theme);
        ((Spinner) act.findViewById(R.id.spinner_shredder_passes)).setSelection(passes);
        ((Spinner) act.findViewById(R.id.spinner_cryptor_algorithm)).setSelection(1);
        ((Spinner) act.findViewById(R.id.spinner_date_format)).setSelection(3);
        ((Spinner) act.findViewById(R.id.spinner_time_format)).setSelection(4);
        ((Spinner) act.findViewById(R.id.spinner_separaters)).setSelection(0);
        ((CheckBox) act.findViewById(R.id.cb_show_hidden_files)).setChecked(hidden);
        ((CheckBox) act.findViewById(R.id.cb_show_thumbnail)).setChecked(false);
        ((CheckBox) act.findViewById(R.id.cb_full_screen)).setChecked(true);
        act.findViewById(R.id.btn_setting_fragment_apply).performClick();
    }

    @Test
    public void applyStoresEveryChoice() {
        SettingsActivity act = start();
        apply(act, 2, 1, true);
        SharedPreferences p = prefs();
        assertEquals(2, p.getInt("Theme_Num", -1));
        // Spinner position 1 is stored as 2, so the passes value is saved as position plus one;
        // position 0 below is stored as 1.
        assertEquals(2, p.getInt("Shredder_Passes", -1));
        assertEquals(1, p.getInt("Encryption_Algorithm", -1));
        assertEquals(3, p.getInt("DFormat_Num", -1));
        assertEquals(4, p.getInt("TFormat_Num", -1));
        assertEquals(0, p.getInt("Separater_Num", -1));
        assertTrue(p.getBoolean("Show_Hid_Files", false));
        assertFalse(p.getBoolean("Show_File_Thumbnail", true));
        assertTrue(p.getBoolean("Full_Screen", false));
        // File_System_Ops_Mode is stored as 2 even though apply touches no widget for it.
        assertEquals(2, p.getInt("File_System_Ops_Mode", -1));
        assertEquals("Restart app to fully apply changes", ShadowToast.getTextOfLatestToast());

        // A second apply overwrites the earlier values in the same file.
        apply(act, 3, 0, false);
        assertEquals(3, p.getInt("Theme_Num", -1));
        assertEquals(1, p.getInt("Shredder_Passes", -1));
        assertFalse(p.getBoolean("Show_Hid_Files", true));

        // A new screen reads the stored values back into its widgets.
        SettingsActivity again = start();
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner_themes)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_full_screen)).isChecked());
    }

    @Test
    public void setDefaultsClearsPrefsAndResetsWidgets() {
        // Main_Layout_Num has no widget on this screen, and the defaults button still removes it.
        prefs().edit().putInt("Theme_Num", 1).putInt("TFormat_Num", 0).putBoolean("Show_Hid_Files", true)
                .putInt("Main_Layout_Num", 5).apply();
        SettingsActivity act = start();
        // The stored theme is loaded into the spinner when the screen starts.
        assertEquals(1, ((Spinner) act.findViewById(R.id.spinner_themes)).getSelectedItemPosition());

        act.findViewById(R.id.btn_setting_fragment_set_defaults).performClick();

        // The defaults button empties the whole preferences file, not just the keys shown on this
        // screen.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, ((Spinner) act.findViewById(R.id.spinner_themes)).getSelectedItemPosition());
        // With no stored values, the widgets fall back to their defaults: time format 3, separator
        // 2, hidden files off and thumbnails on.
        assertEquals(3, ((Spinner) act.findViewById(R.id.spinner_time_format)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) act.findViewById(R.id.spinner_separaters)).getSelectedItemPosition());
        assertFalse(((CheckBox) act.findViewById(R.id.cb_show_hidden_files)).isChecked());
        assertTrue(((CheckBox) act.findViewById(R.id.cb_show_thumbnail)).isChecked());
        assertEquals("Default settings restored.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutDialogShowsVersionAndOpensLinks() {
        SettingsActivity act = start();
        assertEquals("FileOps (Version: 1.2.1)",
                ((TextView) act.findViewById(R.id.txt_about_version_link)).getText().toString());

        // The about entry is in the options menu, so it is clicked through the shadow's menu
        // helper.
        shadowOf(act).clickMenuItem(R.id.btn_settings_activity_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.2.1",
                ((TextView) dialog.findViewById(R.id.txt_about_dialog_version)).getText().toString());

        dialog.findViewById(R.id.txt_about_dialog_website_link).performClick();
        // Each link in the dialog starts a VIEW intent for its page.
        assertView(act, "https://www.app-vendor.example");
        dialog.findViewById(R.id.txt_about_dialog_change_log_link).performClick();
        assertView(act, "https://www.app-vendor.example/apps/fileops_pro/change_log.txt");
        dialog.findViewById(R.id.txt_about_dialog_software_license_link).performClick();
        assertView(act, "https://www.app-vendor.example/apps/fileops_pro/software_license.txt");

        // The close button dismisses the dialog.
        dialog.findViewById(R.id.btn_about_dialog_close).performClick();
        assertFalse(dialog.isShowing());

        // The version link opens the same dialog.
        act.findViewById(R.id.txt_about_version_link).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void privacyLinkOpensItsPage() {
        SettingsActivity act = start();
        act.findViewById(R.id.txt_about_privacy).performClick();
        assertView(act, "https://app-vendor.example/privacy-policy/");
    }

    @Test
    public void upAndBackLeaveTheScreen() {
        SettingsActivity act = start();
        // Up in the action bar and back both finish the screen.
        shadowOf(act).clickMenuItem(android.R.id.home);
        assertTrue(act.isFinishing());

        SettingsActivity other = start();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    private static void assertView(SettingsActivity act, String url) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // intent from the click just before it.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
