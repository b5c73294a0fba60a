/*
 * Switches the main screen between the activity_main and activity_main_lister layouts by saving
 * the other one under Main_Layout_Num and then restarting the activity. If mainLayoutNum matches
 * neither layout, nothing is saved but the activity is still restarted.
 */
package app.ui.actions;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.TelriBex.FileOpsPro.MainActivity;
import com.TelriBex.FileOpsPro.R;

public class LayoutToggleListener implements View.OnClickListener {

    public final MainActivity activity;

    public LayoutToggleListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if(activity.mainLayoutNum == R.layout.activity_main) {
                SharedPreferences.Editor editor = activity.prefs.edit().putInt("Main_Layout_Num", R.layout.activity_main_lister);
                editor.apply();
            }else if(activity.mainLayoutNum == R.layout.activity_main_lister) {
                SharedPreferences.Editor editor = activity.prefs.edit().putInt("Main_Layout_Num", R.layout.activity_main);
                editor.apply();
            }
            // Calling finish and then startActivity with the same intent recreates the screen;
            // overridePendingTransition(0, 0) turns off the transition animation so the swap looks
            // instant.
            activity.finish();
            activity.startActivity(activity.getIntent());
            activity.overridePendingTransition(0, 0);
        }catch(Exception e){
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();

        }
    }
}
