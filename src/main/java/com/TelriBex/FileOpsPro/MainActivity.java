/*
 * Runs a license check before the main screen opens and then serves as the hub that opens each
 * file tool. onCreate applies the saved theme and fullscreen choice, shows a waiting screen with a
 * loading image, and checks that the Play Store package is installed. If it is, it builds
 * licenseChecker and hands it a LicenseCallbackImpl; if not, it posts a message instead. The
 * callback posts MainLoadRunnable for codes 2 and 256 and posts a status message for each listed
 * error code. setupViews swaps in the saved layout and attaches a launcher listener to every tool
 * card, while onActivityResult and onRequestPermissionsResult store granted storage access and
 * open a storage activity.
 */
package com.TelriBex.FileOpsPro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.actions.FileManagerLauncher;
import app.ui.actions.LayoutToggleListener;
import app.ui.actions.ShareAppListener;
import app.ui.actions.ShredderLauncher;
import app.ui.actions.CryptorLauncher;
import app.ui.actions.RenamerLauncher;
import app.ui.actions.SplitterLauncher;
import app.ui.actions.JoinerLauncher;
import app.ui.actions.SettingsLauncher;
import app.ui.actions.MainLoadRunnable;
import app.ui.actions.ToastRunnable;
import app.ui.actions.StringResultCallback;
import app.ui.actions.ShowMessageRunnable;

import c.d.a.d.a.a_2;
import c.d.a.d.a.c_2;
import c.d.a.d.a.e_2;
import c.d.a.d.a.k;
import c.d.d.s.f_2;

import com.bumptech.glide.Glide;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in onCreate under the name "sharedPrefs"; setupViews reads File_System_Ops_Mode from
     * it, so onCreate must run first.
     */
    public SharedPreferences prefs;
    /**
     * Set to a LicenseCallbackImpl only on the Play Store path of onCreate.
     */
    public e_2 licenseCallback;
    // Placeholder salt; replace with the real value
    public static final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0};
    /**
     * Assigned only when the Play Store check passes; onDestroy locks on it and shuts it down.
     */
    public c_2 licenseChecker;
    public TextView licenseResultText;
    public ImageView loaderImage;
    /**
     * Layout resource id read from Main_Layout_Num, defaulting to R.layout.activity_main; it stays
     * 0 until onCreate runs, and setupViews inflates it.
     */
    public int mainLayoutNum = 0;
    /**
     * 1 selects the "File I/O Mode" label and 2 the "SAF Mode" label; setupViews forces 2 above
     * Android Q.
     */
    public int fileSystemMode = 1;
    public Button shareButton;
    public Button selectLayoutButton;
    public LinearLayout shredderCard;
    public LinearLayout cryptorCard;
    public LinearLayout renamerCard;
    public LinearLayout splitterCard;
    public LinearLayout joinerCard;
    public LinearLayout fileManagerCard;
    public LinearLayout settingsCard;
    public Toast toast;
    public String[]permissions={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Time in milliseconds of the last back press; starting at 0 means the first press always
     * takes the toast branch, because 0 + 2000 is far below the current time.
     */
    public long backPressedTime = 0;
    /**
     * Created in onCreate on the main thread, so work posted to it from license callbacks runs on
     * that thread.
     */
    public Handler handler;

    /**
     * Static and given the activity explicitly, so callers holding only a MainActivity reference
     * can rebuild the screen; it replaces the licensing layout with the saved one.
     */
    public static void setupViews(MainActivity activity)
    {
        activity.setContentView(activity.mainLayoutNum);
        
        // Above Android Q the stored mode is ignored and SAF mode (2) is always used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.fileSystemMode = 2;
        } else
        activity.fileSystemMode = activity.prefs.getInt("File_System_Ops_Mode",1);

        activity.selectLayoutButton = activity.findViewById(R.id.img_btn_select_layout);
        activity.selectLayoutButton.setOnClickListener(new LayoutToggleListener(activity));

        activity.shareButton = activity.findViewById(R.id.img_btn_share);
        activity.shareButton.setOnClickListener(new ShareAppListener(activity));

        activity.shredderCard = activity.findViewById(R.id.shredder_card_view);
        activity.shredderCard.setOnClickListener(new ShredderLauncher(activity));

        activity.cryptorCard = activity.findViewById(R.id.cryptor_card_view);
        activity.cryptorCard.setOnClickListener(new CryptorLauncher(activity));

        activity.renamerCard = activity.findViewById(R.id.renamer_card_view);
        activity.renamerCard.setOnClickListener(new RenamerLauncher(activity));

        activity.splitterCard = activity.findViewById(R.id.splitter_card_view);
        activity.splitterCard.setOnClickListener(new SplitterLauncher(activity));

        activity.joinerCard = activity.findViewById(R.id.joiner_card_view);
        activity.joinerCard.setOnClickListener(new JoinerLauncher(activity));

        activity.settingsCard = activity.findViewById(R.id.settings_card_view);
        activity.settingsCard.setOnClickListener( new SettingsLauncher(activity));

        activity.fileManagerCard = activity.findViewById(R.id.file_manager_card_view);
        activity.fileManagerCard.setOnClickListener(new FileManagerLauncher(activity));

        // Example: on API 28 with a stored mode of 3, the default case returns before setText, so
        // the label keeps the text from the layout.
        TextView title = activity.findViewById(R.id.txt_file_system_mode);
        String text = "";
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            text = "";
        else {
            switch (activity.fileSystemMode) {
                case 1: {
                    text = "File I/O Mode";
                    break;
                }
                case 2: {
                    text = "SAF Mode";
                    break;
                }
                default: {
                    return;
                }
            }
        }

        title.setText(text);
    }
    
	/**
	 * Posting through handler lets the license callback, which may run on another thread, update
	 * the UI safely.
	 */
	public static void postStatusMessage(MainActivity activity, String result) {
		activity.handler.post(new ShowMessageRunnable(activity, result));
	}

    @Override
    public void onBackPressed() {
        // Exits only on a second press within 2000 ms. Example: a press at 10,000 stores 10,000; a
        // press at 11,500 passes, since 12,000 > 11,500, while one at 12,500 shows the toast
        // again.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            toast.cancel();
            ProcessExit.exit();
        } else {
            toast = Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT);
            toast.show();
        }
        // Updated on every press, so each toast starts a new 2-second window.
        backPressedTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Preferences, theme and window flags are applied before super.onCreate, because setTheme
        // must run before the activity's views are created.
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int appTheme = prefs.getInt("Theme_Num", 0);
        mainLayoutNum = prefs.getInt("Main_Layout_Num", R.layout.activity_main);
        boolean mIsFullscreen = prefs.getBoolean("Full_Screen",false);
        
        // Only values 0 to 3 are handled; any other value leaves setTheme uncalled.
        if (appTheme == 0)
            setTheme(R.style.AppTheme);
        else if (appTheme == 1)
            setTheme(R.style.PurpleLightTheme);
        else if (appTheme == 2)
            setTheme(R.style.DarkTheme);
        else if (appTheme == 3)
            setTheme(R.style.EleganceTheme);

        // Each branch adds one flag and clears the opposite one, so a state left over from the
        // other setting does not remain.
        if (mIsFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        // The licensing screen comes first; the main layout is shown only after setupViews runs.
        setContentView(R.layout.activity_main_non_licensed);

        licenseResultText = findViewById(R.id.txt_license_server_result);
        licenseResultText.setVisibility(View.GONE);

        TextView title = findViewById(R.id.txt_lic_verifier_header);

        loaderImage = findViewById(R.id.image_view_processing_gif);

        // Glide loads the ajax_loader drawable into loaderImage as the waiting indicator.
        Glide.with(this).load(R.drawable.ajax_loader).into(loaderImage);

        try {

            handler = new Handler();

            // The Play Store counts as present only if com.android.vending exists and its label
            // starts with "Google Play"; a missing package throws NameNotFoundException, and an
            // empty label also gives false.
            PackageManager pm = getPackageManager();
            boolean hasPlayStore = false;
            try {

                String packageName = "com.android.vending";

                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                String label = (String) packageInfo.applicationInfo.loadLabel(pm);

                if ((!TextUtils.isEmpty(label)) && label.startsWith("Google Play"))
                    hasPlayStore = true;


            } catch (PackageManager.NameNotFoundException e) {
                hasPlayStore = false;
            }


            if (hasPlayStore) {
                String deviceId = "";

                // A one-element array lets StringResultCallback write a result that this method
                // can read.
                final String[ ] deviceID = {""};

                f_2.g().d().a(new StringResultCallback(this, deviceID));

                // The value is copied as soon as the call returns, so a result the callback writes
                // later is not seen here and deviceId stays "".
                deviceId = deviceID[0];

                licenseCallback = new LicenseCallbackImpl();

                // The checker receives the salt, this app's package name and deviceId, along with
                // a key string.
                licenseChecker = new c_2(this,
                        new k(this, new a_2(salt, getPackageName(),
                                deviceId)), "BASE64_PUBLIC_KEY_PLACEHOLDER");

                // Any exception from starting the check is shown as a toast on the UI thread,
                // leaving the waiting screen in place.
                try{
                    licenseChecker.b(licenseCallback);
                }catch (Exception e){
                    final String msg = e.getMessage();
                    runOnUiThread(new ToastRunnable(MainActivity.this,this,msg));
                }
                
            } else {
                // Without the Play Store only this message is posted, and the main screen is never
                // loaded from onCreate.
                handler.post(new ShowMessageRunnable(this, "Google Play Store is not installed, Cannot verify FileOps license"));
            }


        } catch (Exception e) {
            // Handles failures anywhere in handler, package or checker setup by showing the
            // exception message.
            final String msg = e.getMessage();
            runOnUiThread(new ToastRunnable(this,this,msg));
        }

    }

    @Override
    public void onDestroy() {
       try{ 
        // super.onDestroy runs first; the checker is then shut down under its own lock, and the
        // Looper returned by its field e is quit.
        super.onDestroy();

        synchronized (licenseChecker) {
            licenseChecker.c();
            licenseChecker.e.getLooper().quit();
        }
		}catch(Exception e){
			// This also handles a null licenseChecker, because synchronized on null throws a
			// NullPointerException.
			final String msg = e.getMessage();
			runOnUiThread(new ToastRunnable(this,this,msg));
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled here; every other result is passed to super.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

            grantUriPermission(getPackageName(), uri, takeFlags);
            // Read and write access to the chosen URI is persisted, so it survives app restarts.
            getContentResolver().takePersistableUriPermission(uri, takeFlags);

            SharedPreferences pref = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            Set<String> storageStringSet = pref.getStringSet("Storage_Devices", null);

            if (storageStringSet == null) {
                storageStringSet = new HashSet<String>();

                storageStringSet.add(uri.toString());

                editor.putStringSet("Storage_Devices", storageStringSet);

            }else {
                // The stored set is copied before it is changed, because the set returned by
                // getStringSet must not be modified in place; adding a URI that is already there
                // changes nothing.
                Set<String>storageSet = new HashSet<String>(storageStringSet);

                storageSet.add(uri.toString());

                editor.remove("Storage_Devices");

                editor.putStringSet("Storage_Devices", storageSet);
            }
            // apply saves the change in the background without blocking.
            editor.apply();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.btn_main_activity_close_app) {
            // This closes the activity and also removes its task from the recent apps list.
            finishAndRemoveTask();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int storageRequestCode, String[] permissions, int[] grantedResults) {
       try {
           Toast toast;
           // Code 96857 opens FileIOManActivity and code 78231 opens FileManActivity. Only the
           // first result is checked, an empty array such as from a cancelled request counts as
           // denied, and any other code is ignored.
           if (storageRequestCode == 96857) {

               if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {

                   Intent intent = new Intent(this, FileIOManActivity.class);
                   startActivity(intent);

               } else {
                   toast = Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT);
                   toast.show();
               }

           } else if (storageRequestCode == 78231) {

               if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {

                   Intent intent = new Intent(this, FileManActivity.class);
                   startActivity(intent);

               } else {
                   toast = Toast.makeText(this, "Permissions denied, " + getString(R.string.app_name) + " cannot use device storage.", Toast.LENGTH_SHORT);
                   toast.show();
               }

           }
       }catch(Exception e){
       	Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
       }
    }

    /**
     * Both callback methods do nothing once the activity is finishing; otherwise they forward the
     * code with a different tag so messages show which path reported it.
     */
    public class LicenseCallbackImpl implements e_2 {
           @Override
           public void b(int code) {
               if(isFinishing())
               return;
   
               handleLicenseResponse(code, "(RMN_1)");
           }
   
           @Override
           public void c(int code) {
               if(isFinishing())
               return;
   
               handleLicenseResponse(code, "(RMN_2)");
           }
   
           // Codes 2 and 256 load the main screen; the other listed codes show an error message
           public final void handleLicenseResponse(int code, String respType){
           	// Example: code 561 arriving through c produces "Error Code: 561 - App Not Licensed
           	// (RMN_2)". Codes not listed fall to default and post nothing, so the waiting screen
           	// stays.
           	try{
               switch(code){
                  case    2:
                  case    256:
                       // MainLoadRunnable is posted rather than run directly, so the main screen
                       // loads on the handler's thread.
                       handler.post(new MainLoadRunnable(MainActivity.this));
                       break;
                   case    561:{
                       String errorString = " - App Not Licensed " + respType;
                       postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                       break;
                   }
   
                   case    257:{
                       String errorString = " - Error Contacting Licensing Server " + respType;
                       postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                       break;
					   }
                       
                   case    258:{
                       String errorString = " - Invalid Package Name " + respType;
                       postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                       break;
					   }
                   case    259:{
                        String errorString = " - Non-Matching User ID " + respType;
                        postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                        break;
					}
                    case    3:{
                        String errorString = " - App Not Downloaded From Play Store " + respType;
                        postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                        break;
						}
                    case    5:{
                        String errorString = " - Over Quota " + respType;
                        postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                        break;
					}
                    
                    case    291:{
                       // Only the retry code adds steps for the user, about the internet
                       // connection and the Google Play sign-in.
                       String errorString = " - Retry " + respType+"\n\n1- Please make sure you are connected to internet\n2- Please make you are logged into Google Play";
                       postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                       break;
					}
                    
                    case    4:{
                        String errorString = " - Licensing Server Failure " + respType;
                        postStatusMessage(MainActivity.this, "Error Code: "+ code +errorString);
                        break;
						}
                    default:
                       break;
               }
           }catch(Exception e){
           	// An exception raised while building or posting a message is shown as a toast on the
           	// UI thread.
           	final String msg = e.getMessage();
			runOnUiThread(new ToastRunnable(MainActivity.this,MainActivity.this,msg));
           }
           }
       }
}
