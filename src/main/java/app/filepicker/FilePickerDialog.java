/*
 * A dialog fragment that lets the user browse storage volumes and pick a folder, reporting the
 * choice through PickerCallback. Each resume calls loadStorages, which shows the volume list.
 * Tapping a volume sets storageRoot and calls openFolder, which lists only subdirectories, sorts
 * them and installs a new FileManagerAdapter. The up, OK and sort buttons share the flags atRoot
 * and selecting and the fields currentFolder, selectedFile and storageRoot, and each button's
 * action depends on them. onAttach picks where the callback comes from using the contextType
 * argument that newInstance stores.
 */
package app.filepicker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import androidx.fragment.app.FragmentManager;
import app.util.StorageHelpers;

import app.util.AppHelpers;
import app.filelist.FileManagerAdapter;
import app.filelist.StorageRootAdapter;
import app.fileio.file.ExtendedFile;
import app.fileio.file.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

/**
 * This class implements a dialog window for picking a folder from the device's
 * storage volumes, shown as a recyclerview.
 */

public class FilePickerDialog extends DialogFragment
         implements StorageRootAdapter.StorageRootListener, FileManagerAdapter.SelectionListener, SorterDialog.SortCallback {

    /**
     * 1 takes the callback from the attached Context, 2 from getTargetFragment(); see onAttach.
     */
    public int contextType;
    /**
     * sortBy and sortOrder are loaded from preferences in onCreateView and passed to the
     * comparators in openFolder. selectedName is sent with the result: the folder name at a
     * volume's top level, otherwise an absolute path.
     */
    public String sortBy="", sortOrder="", selectedName="";
    public TextView pathView,sortHeader;
    public RecyclerView recyclerView;
    public Context context;
    public Button okButton, cancelButton;
    /**
     * Stays null if contextType is neither 1 nor 2, or if the cast in onAttach fails.
     */
    public PickerCallback callback;
    public SharedPreferences prefs;
    public ImageButton sortButton;
    /**
     * storageRoot is the exact instance created in onStorageRootClick; openFolder and the OK
     * button compare against it by identity.
     */
    public ExtendedFile selectedFile=null, storageRoot=null,currentFolder=null;
    public FileManagerAdapter fileAdapter;
    public StorageRootAdapter storageAdapter;
    /**
     * openFolder replaces this with the adapter's checkedBoxes, so resetSelection clears that same
     * list object.
     */
    public ArrayList<CheckBox> checkBoxes=new ArrayList<>();
    public ArrayList<ExtendedFile> folderItems=new ArrayList<>();
    public ArrayList<FileInfo> storageItems=new ArrayList<>();
    /**
     * atRoot is true while the volume list is shown. While selecting is true, the up button
     * reloads the current folder instead of leaving it. folderSelected decides whether OK at a
     * volume's top sends selectedFile or the volume itself.
     */
    public boolean selecting=false, atRoot = true, showHidden, folderSelected=false;
    public FileManagerAdapter.SelectionListener adapterListener;
    public StorageRootAdapter.StorageRootListener storageListener;

/*============================Callbacks================================================*/

    public interface PickerCallback {
        void onPathChosen(ExtendedFile path, String name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Reads the value that newInstance stored under the same key.
        contextType = getArguments().getInt("contextType");
        try {
            switch (contextType) {
                case 1:
                    callback = (PickerCallback) context;
                    break;
                case 2:
                    callback = (PickerCallback) getTargetFragment();
                    break;
            }
        } catch (ClassCastException e) {
            // A failed cast leaves callback unset and only shows a toast.
            Toast.makeText(getContext(), "onAttach: ClassCastException : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title feature is requested here, before the dialog's content is set, which
        // requestFeature requires.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches do not dismiss the dialog; only the buttons close it.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_context_file_picker, container, false);
        TextView selector = view.findViewById(R.id.txt_parent_path_select);
        selector.setText("Select a folder");

        prefs = context.getSharedPreferences("sharedPrefs",
                Context.MODE_PRIVATE);
        // These defaults apply when the preferences have never been written.
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        sortOrder = prefs.getString("File_Folder_Order", "Ascending");
        showHidden = prefs.getBoolean("Show_Hid_Files", false);
        pathView = view.findViewById(R.id.txt_parent_path);
        sortHeader = view.findViewById(R.id.txt_picker_header_storage_sort);
        sortHeader.setText("Sort");
        ImageButton pfButton = view.findViewById(R.id.img_btn_parent_folder);
        pfButton.setBackgroundResource(R.drawable.ic_arrow_upward_24dp);
        pfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File parent;
                    ExtendedFile current;
                    if (!selecting) {
                        if (atRoot) {
                            dismiss(); // close the dialog
                        } else {
                            // getParentFile returns null at the filesystem root, and the dialog
                            // then closes.
                            parent = currentFolder.getParentFile();
                            if (parent==null) {
                                selecting = false;
                                selectedFile = null;
                                dismiss(); // close the dialog
                            } else if (currentFolder.getAbsolutePath().
                                    equals(storageRoot.getAbsolutePath())) {
                                selecting = false;
                                selectedFile = null;
                                loadStorages();
                                storageRoot = null;
                            } else {
                                // The parent is wrapped in a new ExtendedFile because
                                // getParentFile returns a plain File.
                                current = new ExtendedFile(parent.getAbsolutePath());
                                selecting = false;
                                selectedFile = null;
                                openFolder(current);
                            }
                        }
                    }
                    else { // reload the current folder
                        selecting = false;
                        selectedFile = null;
                        current = currentFolder;
                        openFolder(current);
                    }
                }
                catch (Exception ex) {
                    AppHelpers.showErrorToast(ex,getContext(), Toast.LENGTH_LONG);
                }
            }
        });

        okButton = view.findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // At the volume list no folder is current, so the selection is cleared
                    // instead.
                    if (atRoot) {
                        resetSelection(FilePickerDialog.this);
                        Toast.makeText(getActivity(),
                                "Can't select folder at this location.", Toast.LENGTH_SHORT).show();
                    } else {
                        // This is a reference comparison. It holds right after a volume is tapped,
                        // but not after returning to the volume's top with the up button, which
                        // creates a new object. In that case the directory branch below runs and
                        // sends an absolute path.
                        if (currentFolder == storageRoot) {
                                if (folderSelected)
                                    callback.onPathChosen(selectedFile, selectedName);
                                else {
                                    selectedFile = currentFolder;
                                    selectedName = selectedFile.getName();
                                    callback.onPathChosen(selectedFile, selectedName);
                                }
                            // The reset runs after the callback, so the callback receives the
                            // values before these fields are cleared.
                            resetSelection(FilePickerDialog.this);
                            dismiss();
                        } else if (currentFolder.isDirectory()) {
                            // An explicit selection wins; otherwise the folder on screen is
                            // returned with its absolute path.
                            if (selectedFile != null)
                                callback.onPathChosen(selectedFile, selectedName);
                            else {
                                selectedFile = currentFolder;
                                selectedName = selectedFile.getAbsolutePath();
                                callback.onPathChosen(selectedFile, selectedName);
                            }
                            resetSelection(FilePickerDialog.this);
                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        recyclerView = view.findViewById(R.id.listView1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sortButton = view.findViewById(R.id.img_btn_sorter_or_storage);
        sortButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sorting is offered only inside a folder. This dialog is the target, so
                    // SorterDialog reports back through onFilesSorted.
                    if (!atRoot) {
                        SorterDialog sort = new SorterDialog(folderItems, 2);
                        sort.setTargetFragment(FilePickerDialog.this, 103);
                        sort.show(getFragmentManager(), "FileIOSorterDialog");
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });

        return view;
    }

    /**
     * Opens main storage devices
     */
    public final void loadStorages() {
        try {
            selecting = false;
            atRoot = true;
            // The sort controls are hidden at the volume list, matching the atRoot check in the
            // sort button.
            sortButton.setVisibility(View.INVISIBLE);
            sortHeader.setVisibility(View.INVISIBLE);
            storageItems.clear();
            pathView.setText("/");
            // Each root is opened read-only to run fstatvfs. A root whose descriptor cannot be
            // opened is left out, with a toast.
            for (FileInfo info : StorageHelpers.getStorageRoots(context)) {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.fromFile(info);
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
                    if (pfd != null) {
                        StructStatVfs stat = Os.fstatvfs(pfd.getFileDescriptor());
                        // The products are computed in long. For example, 1000 blocks of 4096
                        // bytes give 4096000 total bytes; with 250 available blocks the free space
                        // is 1024000, so lastModified carries 3072000 used bytes.
                        long size = stat.f_blocks * stat.f_bsize; //total bytes
                        long freeSpace = stat.f_bavail * stat.f_bsize; //free bytes
                        info.size = size;
                        info.lastModified = size - freeSpace;
                        storageItems.add(info);
                    }
                }
                catch (Exception e) {
                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
            // The name sort runs first. Collections.sort is stable, so the second sort below moves
            // paths ending in "0" to the front while keeping name order inside each group.
            Collections.sort(storageItems, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo a, FileInfo b) {
                    return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
                }
            });
            Collections.sort(storageItems, new Comparator<FileInfo>() { // sort by internal storage first
                @Override
                public int compare(FileInfo a, FileInfo b) {
                    return (a.getAbsolutePath().endsWith("0")? 0:1) - (b.getAbsolutePath().endsWith("0") ? 0:1);
                }
            });
            storageAdapter = new StorageRootAdapter(context, storageItems, storageListener,true);
            recyclerView.setAdapter(storageAdapter);
        }
        catch (Exception ex) { AppHelpers.showErrorToast(ex, context, Toast.LENGTH_LONG);}
    }

    public static FilePickerDialog newInstance(int type) {
            FilePickerDialog dialog = new FilePickerDialog();
            Bundle bundle = new Bundle();
            // The key must match the one read in onAttach.
            bundle.putInt("contextType", type);
            dialog.setArguments(bundle);
            return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // These are set in onCreate so they exist before onResume's loadStorages and
            // openFolder hand them to adapters.
            storageListener=this;
            adapterListener=this;
    }

    @Override
    public void onStorageRootClick(int position, View v) {
        // The position indexes storageItems, the same list given to the storage adapter.
        File f = storageItems.get(position);
         ExtendedFile newFile = new ExtendedFile(f.getAbsolutePath());
         // This instance is kept, and identity checks against it mark the volume's top level.
         storageRoot = newFile; // pointer for parent navigation
         pathView.setText(storageRoot.getAbsolutePath());
         openFolder(newFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the volume list, so coming back to the dialog returns to the roots
        // and drops the folder being browsed.
        loadStorages();
    }

    /**
     * Reads directory items and adds them to Array.
     * @param folderPath The ExtendedFile object representing a folder.
     */
    public void openFolder(ExtendedFile folderPath) {
        selecting = false;
        atRoot = false;
        folderItems.clear();
        currentFolder=folderPath;
        sortButton.setVisibility(View.VISIBLE);
        sortHeader.setVisibility(View.VISIBLE);
        // At a volume's top the path shows as "/" plus the volume name, not the full mount path.
        if (storageRoot==folderPath) {
            pathView.setText(AppHelpers.newBuilder("/")
                    .append(folderPath.getName()).toString());}
        else pathView.setText(folderPath.getPath());
        // listFiles gives null on an I/O error or for a non-directory, and that leaves the list
        // empty.
        ExtendedFile[] folders = currentFolder.listFiles();
        if (folders!=null && folders.length>0) {
            for (ExtendedFile folder : folders) {
                // Only directories are listed; hidden ones appear only when showHidden is set.
                if ((folder.isDirectory()) && (showHidden || !folder.isHidden()))
                    folderItems.add(folder);
            }
        }
        // Both sorts are stable, so the order from the second comparator takes priority and the
        // first ordering survives only among its ties.
        Collections.sort(folderItems, new SorterDialog.FileComparator(sortBy));
        Collections.sort(folderItems, new SorterDialog.DirectoryFirstComparator(sortOrder));
        // A new adapter is built on every open, so any earlier adapter's check state is discarded.
        fileAdapter = new FileManagerAdapter(context, folderItems, adapterListener,
                true, true);
        checkBoxes = fileAdapter.checkedBoxes;
        recyclerView.setAdapter(fileAdapter);
    }

    // Notified by the SortDialog that files have been sorted...
    @Override
    public void onFilesSorted(ArrayList<ExtendedFile> list) {
        // The list argument is not read; the adapter redraws from folderItems, which is the list
        // SorterDialog was given.
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the dialog as a parameter so the button listeners can reset it through
     * FilePickerDialog.this.
     */
    public static void resetSelection(FilePickerDialog dialog) {
        dialog.folderSelected=false;
        dialog.selectedFile = null;
        dialog.selectedName="";
        dialog.checkBoxes.clear();
    }

    @Override
    public void show(FragmentManager ftm,String tag){
        FragmentTransaction ft = ftm.beginTransaction();
        ft.add(this, "FileIOFolderPickerDialog");
        ft.commit();
    }
}
