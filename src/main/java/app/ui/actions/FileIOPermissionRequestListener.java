/*
 * Dialog button handler that requests the given permissions with code 96857, the same code
 * FileManagerLauncher uses for its direct request in mode 1.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.TelriBex.FileOpsPro.MainActivity;

import java.util.List;

public class FileIOPermissionRequestListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final List permissions;

    public FileIOPermissionRequestListener(MainActivity activity, List permissions){
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List is copied into a String array, so a non-String element would throw
        // ArrayStoreException here.
        activity.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), 96857);
    }
}
