/*
 * Sends a click to one of two file manager screens, and on API 23 and later puts a storage
 * permission check in front of both. In either mode, when READ_EXTERNAL_STORAGE is not granted,
 * the launcher collects the ungranted entries of the activity's permissions list. It then either
 * shows a dialog whose buttons hand that list to the matching request and cancel listeners, or
 * requests the list at once. Mode 1 pairs with code 96857 and the FileIO listeners, mode 2 with
 * 78231 and the FileMan listeners, and any other mode does nothing.
 */
package app.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.FileIOManActivity;
import com.TelriBex.FileOpsPro.MainActivity;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.FileManActivity;

import java.util.ArrayList;

/**
 * Opens the file manager for the current file system mode. When checkSelfPermission does not grant
 * READ_EXTERNAL_STORAGE, the click asks for permissions instead.
 */
public class FileManagerLauncher implements View.OnClickListener {

    public final MainActivity activity;

    public FileManagerLauncher(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Read once so both branches compare against the same level; below M the runtime check is
        // skipped and the screen opens straight away.
        int version = Build.VERSION.SDK_INT;

        switch (activity.fileSystemMode) {
            case 1: {
                // Without storage access, ask for the missing permissions instead of opening the file manager
                if (version >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    // Rebuilt on every click, so permissions granted since an earlier click drop
                    // out of the request.
                    ArrayList<String> missing = new ArrayList<>();
                    // Gathers every entry of permissions that is not granted. Only
                    // these are requested.
                    for (String permission : activity.permissions) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }
                    // When the system says a rationale for WRITE_EXTERNAL_STORAGE should be shown,
                    // the request waits for the dialog's ok button and this click ends without
                    // opening anything.
                    if (activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        new AlertDialog.Builder(activity).setTitle("Permission needed")
                                .setMessage("This permission is needed for processing files")
                                .setPositiveButton("ok", new FileIOPermissionRequestListener(activity, missing))
                                .setNegativeButton("cancel", new FileIOPermissionCancelListener(activity))
                                .create().show();
                        return;
                    }
                    // Direct request with the mode 1 code; the return that follows means
                    // FileIOManActivity is not started on this click.
                    activity.requestPermissions(missing.toArray(new String[missing.size()]), 96857);
                    return;
                }
                // Reached only when the API level is below M or read access is already granted.
                Intent intent = new Intent(activity, FileIOManActivity.class);
                activity.startActivity(intent);
                break;
            }

            case 2: {
                // Same gate and flow as mode 1, but with the FileMan listeners and code 78231,
                // which matches the code in FileManPermissionRequestListener.
                if (version >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> missing = new ArrayList<>();
                    for (String permission : activity.permissions) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }
                    if (activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        new AlertDialog.Builder(activity).setTitle("Permission needed")
                                .setMessage("This permission is needed for processing files")
                                .setPositiveButton("ok", new FileManPermissionRequestListener(activity, missing))
                                .setNegativeButton("cancel", new FileManPermissionCancelListener(activity))
                                .create().show();
                        return;
                    }
                    activity.requestPermissions(missing.toArray(new String[missing.size()]), 78231);
                    return;
                }
                // Opened only when no permission prompt was needed.
                Intent intent = new Intent(activity, FileManActivity.class);
                activity.startActivity(intent);
                break;
            }
        }
    }
}
