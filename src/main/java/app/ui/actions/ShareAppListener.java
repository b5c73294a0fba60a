/*
 * Opens the system share chooser with a plain-text message that points to the app's store listing,
 * plus a subject line. Any exception thrown while building or starting the chooser is caught and
 * its message shown as a short toast.
 */
package app.ui.actions;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.MainActivity;

public class ShareAppListener implements View.OnClickListener {

    public final MainActivity activity;

    public ShareAppListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String appText = "Check out this cool app.. " + "\n"
                    + "https://play.google.com/store/apps/details?id=com.example.FileOpsPro";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"FileOps: Batch Rename - Shred - Encrypt Files");
            sendIntent.putExtra(Intent.EXTRA_TEXT, appText);
            // Wrapping the intent in createChooser makes the picker appear every time instead of
            // reusing a default app.
            activity.startActivity(Intent.createChooser(sendIntent, "Share via.."));

        }catch (Exception e){
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
}
