/*
 * Drives MainActivity's menu under Robolectric and checks which screen each card starts, how the
 * file-manager card handles storage permissions and the rationale dialog, and what the layout,
 * share, close and back controls do. Each test builds its activity through menu(), which runs
 * MainLoadRunnable by hand so the menu is in its loaded state before anything is clicked. opened()
 * clicks a card and reads the next started intent from the activity's shadow, so each click is
 * judged by its own recorded start. fileSystemMode is written directly on the same activity to
 * reach each mode's branch without building a new one.
 */
package com.TelriBex.FileOpsPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.CryptorFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.JoinerFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.ShredderFileIOActivity;
import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.SplitterFileIOActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.CryptorActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.JoinerActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.ShredderActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.SplitterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.ui.actions.MainLoadRunnable;

/** The main menu, reached behind the licence gate as a licensed answer would reach it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Holds the controller of the activity built by the latest menu() call; each call replaces it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Builds a MainActivity through create, start and resume, then runs MainLoadRunnable
     * synchronously on it, so the cards and the mode label are set up before a test clicks
     * anything.
     */
    private MainActivity menu() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = controller.get();
        new MainLoadRunnable(act).run();
        return act;
    }

    /**
     * Returns the class of the activity that the card click started. It returns null when nothing
     * started, as in mode 3 or when permissions are requested instead, and also when the intent
     * names no explicit component. getNextStartedActivity takes the intent off the shadow's queue,
     * so back-to-back calls each see only their own click.
     */
    private static Class<?> opened(MainActivity act, int card) {
        act.findViewById(card).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next);
    }

    /**
     * Loads the class named by the intent's explicit component. A name that cannot be found fails
     * the test with an AssertionError, so callers need not declare the checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuShowsCardsAndModeLabel() {
        MainActivity act = menu();
        // All seven cards, including settings, must be clickable once the load runnable has run.
        int[] cards = {R.id.shredder_card_view, R.id.cryptor_card_view, R.id.renamer_card_view, R.id.splitter_card_view,
                R.id.joiner_card_view, R.id.file_manager_card_view, R.id.settings_card_view};
        for (int card : cards) assertTrue(act.findViewById(card).isClickable());
        // Above Android Q the only mode is SAF and the label stays blank.
        assertEquals(2, act.fileSystemMode);
        assertEquals("", ((TextView) act.findViewById(R.id.txt_file_system_mode)).getText().toString());
    }

    @Test
    public void toolCardsOpenTheScreenOfTheMode() {
        MainActivity act = menu();
        // Mode 2, the default shown in the previous test, sends every tool card to the SAFApi
        // activity of that tool.
        assertEquals(ShredderActivity.class, opened(act, R.id.shredder_card_view));
        assertEquals(CryptorActivity.class, opened(act, R.id.cryptor_card_view));
        assertEquals(RenamerActivity.class, opened(act, R.id.renamer_card_view));
        assertEquals(SplitterActivity.class, opened(act, R.id.splitter_card_view));
        assertEquals(JoinerActivity.class, opened(act, R.id.joiner_card_view));

        // The click reads the mode when it happens, so writing 1 into the field is enough to send
        // the same five cards to their FileIOAPI variants.
        act.fileSystemMode = 1;
        assertEquals(ShredderFileIOActivity.class, opened(act, R.id.shredder_card_view));
        assertEquals(CryptorFileIOActivity.class, opened(act, R.id.cryptor_card_view));
        assertEquals(RenamerFileIOActivity.class, opened(act, R.id.renamer_card_view));
        assertEquals(SplitterFileIOActivity.class, opened(act, R.id.splitter_card_view));
        assertEquals(JoinerFileIOActivity.class, opened(act, R.id.joiner_card_view));

        act.fileSystemMode = 3;
        // In mode 3 the shredder card starts no activity, so opened() gives null.
        assertNull(opened(act, R.id.shredder_card_view));
    }

    @Test
    public void fileManagerCardOpensManagerWhenStorageIsGranted() {
        // Both storage permissions are granted before the activity is built, so the file-manager
        // card starts the manager at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity act = menu();
        // With the grant, mode 2 leads to the SAFApi FileManActivity and mode 1 to
        // FileIOManActivity.
        assertEquals(FileManActivity.class, opened(act, R.id.file_manager_card_view));
        act.fileSystemMode = 1;
        assertEquals(FileIOManActivity.class, opened(act, R.id.file_manager_card_view));
    }

    @Test
    public void fileManagerCardAsksForMissingPermissions() {
        MainActivity act = menu();
        // Without the grant the card starts nothing and requests permissions. The request code
        // shows which mode asked: 78231 in mode 2 and 96857 in mode 1. The permission-answer test
        // below relies on the same pair.
        assertNull(opened(act, R.id.file_manager_card_view));
        assertEquals(78231, shadowOf(act).getLastRequestedPermission().requestCode);
        act.fileSystemMode = 1;
        assertNull(opened(act, R.id.file_manager_card_view));
        assertEquals(96857, shadowOf(act).getLastRequestedPermission().requestCode);

        // When a rationale is due, a dialog explains first and its ok asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Back in mode 2, with the rationale flag set for the write permission, the click shows an
        // AlertDialog instead of requesting straight away.
        act.fileSystemMode = 2;
        assertNull(opened(act, R.id.file_manager_card_view));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the request is
        // recorded before its code is read. The code is 78231, the mode 2 one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(78231, shadowOf(act).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionAnswerOpensManagerOrToastsDenial() {
        // Built without menu(), because only onRequestPermissionsResult is exercised, called
        // directly with the activity's own permissions array.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] perms = act.permissions;
        // A granted answer under 78231 starts FileManActivity and one under 96857 starts
        // FileIOManActivity, matching the codes each mode uses when it asks.
        act.onRequestPermissionsResult(78231, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FileManActivity.class, classOf(shadowOf(act).getNextStartedActivity()));
        act.onRequestPermissionsResult(96857, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FileIOManActivity.class, classOf(shadowOf(act).getNextStartedActivity()));

        // A denied answer starts nothing and shows the denial toast. An empty result array, as
        // Android delivers when a request is interrupted, also starts nothing.
        act.onRequestPermissionsResult(96857, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("Permissions denied, FileOps cannot use device storage.", ShadowToast.getTextOfLatestToast());
        act.onRequestPermissionsResult(78231, perms, new int[0]);
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void settingsCardOpensSettings() {
        assertEquals(SettingsActivity.class, opened(menu(), R.id.settings_card_view));
    }

    @Test
    public void layoutButtonSwitchesLayoutAndRestarts() {
        MainActivity act = menu();
        // The layout button stores the other layout under Main_Layout_Num, finishes this activity
        // and starts MainActivity again, so the new layout is inflated on creation.
        act.findViewById(R.id.img_btn_select_layout).performClick();
        assertEquals(R.layout.activity_main_lister, act.prefs.getInt("Main_Layout_Num", 0));
        assertTrue(act.isFinishing());
        Intent restart = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(restart));

        // A second menu() plays the restarted activity. It reads the saved value, so mainLayoutNum
        // is the lister layout, which still contains the file-manager card. Pressing the button
        // again writes activity_main back.
        MainActivity lister = menu();
        assertEquals(R.layout.activity_main_lister, lister.mainLayoutNum);
        assertNotNull(lister.findViewById(R.id.file_manager_card_view));
        lister.findViewById(R.id.img_btn_select_layout).performClick();
        assertEquals(R.layout.activity_main, lister.prefs.getInt("Main_Layout_Num", 0));
    }

    @Test
    public void shareButtonOffersChooserWithShareText() {
        MainActivity act = menu();
        // The share button wraps a plain-text ACTION_SEND in a chooser, and the inner intent is
        // read back from the chooser's EXTRA_INTENT. Only the start of the body text is checked.
        act.findViewById(R.id.img_btn_share).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("FileOps: Batch Rename - Shred - Encrypt Files", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this cool app.."));
    }

    @Test
    public void closeMenuItemFinishesTask() {
        MainActivity act = menu();
        // clickMenuItem passes the item to the activity's options-menu handling, and the close
        // item finishes the activity.
        shadowOf(act).clickMenuItem(R.id.btn_main_activity_close_app);
        assertTrue(act.isFinishing());
    }

    @Test
    public void twoBackPressesEndTheProcess() {
        MainActivity act = menu();
        // The first press only shows the toast and leaves the process alive. The second press,
        // made straight after, kills the app's own process, which ShadowProcess records instead of
        // carrying out.
        act.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowProcess.wasKilled(Process.myPid()));
        act.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
