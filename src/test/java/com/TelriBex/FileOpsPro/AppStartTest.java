/*
 * Runs the launcher splash under Robolectric, follows the intent it fires into MainActivity, and
 * checks the first screen in two setups. In one no store package is installed; in the other a
 * store package is installed and its licence answer is a refusal. The first test also lays the
 * window out at a phone size and draws it with native graphics into a PNG.
 */
package com.TelriBex.FileOpsPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as the host does it: the launcher activity, then the screen it opens. Also the README's
 * start command (`mvn -B test -Dtest=AppStartTest`), which prints the texts on the screen and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * The splash must start exactly MainActivity and finish itself. The main activity is then
     * built from that same intent and made visible, and the main looper is drained so posted
     * startup work has run before the assertions.
     */
    private MainActivity startFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Depth-first walk that skips a non-visible view together with all its children and collects
     * non-empty TextView texts, which include button labels because Button extends TextView.
     */
    private static List<String> visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void startShowsLicenceScreenWithoutPlayStore() throws Exception {
        MainActivity main = startFromLauncher();
        View decor = main.getWindow().getDecorView();
        List<String> texts = visibleTexts(decor, new ArrayList<>());
        for (String text : texts) System.out.println("screen: " + text);
        assertTrue(texts.contains("Google Play Store is not installed, Cannot verify FileOps license"));
        assertEquals(View.GONE, main.findViewById(R.id.image_view_processing_gif).getVisibility());
        // The shredder card is not in the view tree at all, not merely hidden.
        assertNull(main.findViewById(R.id.shredder_card_view));

        // The decor is measured and laid out at a fixed 1080 by 1920 so the bitmap and the drawn
        // views have the same size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to " + png.getAbsolutePath());
    }

    @Test
    public void playStorePresentLicenceRefused() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Google Play Store";
        // Registering the store package in the shadow package manager moves the start path from
        // the not-installed message to the licence check whose result text is asserted below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        MainActivity main = startFromLauncher();
        TextView result = main.findViewById(R.id.txt_license_server_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("Error Code: 561 - App Not Licensed (RMN_2)", result.getText().toString());
        assertNull(main.findViewById(R.id.shredder_card_view));
    }
}
