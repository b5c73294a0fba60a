/*
 * A dialog for browsing storage volumes and picking one file, which it hands to the host activity.
 * onResume calls loadStorages to list the volumes with their sizes. Tapping a volume goes through
 * onStorageRootClick to openDirectory, and the parent button walks back up to the volume root and
 * then to the volume list. The OK button passes the selected non-directory file to
 * OnFileSelectedListener. All handlers share atStorageRoot, currentDir, storageRoot and
 * selectedFile, and the views must be bound in onCreateView before onResume lists anything.
 */
package app.main.file.browser.picker;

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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filepicker.SorterDialog;
import app.util.AppHelpers;
import app.filelist.FileListAdapter;
import app.filelist.StorageRootAdapter;
import app.fileio.file.ExtendedFile;
import app.fileio.file.FileInfo;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import app.util.StorageHelpers;

import com.TelriBex.FileOpsPro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

/**
 * The dialog is its own listener for volume taps, file taps and sort results; it passes itself to
 * the adapters through storageClickListener and fileClickListener.
 */
public class SingleFilePickerDialog extends DialogFragment implements StorageRootAdapter.StorageRootListener, FileListAdapter.FileSelectListener, SorterDialog.SortCallback {

    /**
     * This is set by reference to the current FileListAdapter's own list, so clearing it also
     * empties the list that adapter holds.
     */
    public ArrayList<CheckBox> checkBoxes;
    public Context context;
    public FileListAdapter fileAdapter;
    public FileListAdapter.FileSelectListener fileClickListener;
    public ArrayList<ExtendedFile> files, pendingFiles;
    public OnFileSelectedListener fileSelectedListener;
    public TextView pathText, sortText;
    public RecyclerView recyclerView;
    public String selectedName, sortBy, sortOrder;
    public StorageRootAdapter storageAdapter;
    public StorageRootAdapter.StorageRootListener storageClickListener;
    public ArrayList<FileInfo> storages;

    /**
     * True while the list shows volumes and false while it shows a directory's contents; the
     * parent, OK and sort handlers all branch on it.
     */
    public boolean atStorageRoot;
    public boolean showHiddenFiles, showThumbnails;
    public ImageButton sortButton;
    public SharedPreferences prefs;
    /**
     * storageRoot is the volume opened from the list, and currentDir is the directory now shown.
     * The parent button compares their paths, while OK and openDirectory compare the references.
     */
    public ExtendedFile currentDir, selectedFile, storageRoot;

    /**
     * Clears the pick and the check-box list in one step; the OK handler calls it after every
     * outcome except "no file selected".
     */
    public static void resetSelection(SingleFilePickerDialog dialog) {
        dialog.selectedFile = null;
        dialog.selectedName = "";
        dialog.checkBoxes.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle bundle) {
        // A window feature has to be requested before content is added, so this comes before the
        // layout is returned.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent background lets only the inflated layout be drawn.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps don't close the dialog; only the OK, Cancel and
        // parent-folder buttons call dismiss.
        setCancelable(false);
        View layout = inflater.inflate(R.layout.dialog_context_file_picker, viewGroup, false);
        // Preferences are loaded before any listing so that hidden-file, sort and thumbnail
        // settings are ready for openDirectory.
        loadPreferences();
        this.sortText = layout.findViewById(R.id.txt_picker_header_storage_sort);
        this.sortText.setText("Sort");
        this.pathText = layout.findViewById(R.id.txt_parent_path);
        ((TextView) layout.findViewById(R.id.txt_parent_path_select)).setText("Select a file");
        // From the volume list, this button closes the dialog. At a volume root, it returns to the
        // volume list. Elsewhere it opens the parent folder, and at a directory with no parent it
        // closes the dialog. With root /storage/emulated/0 and current folder
        // /storage/emulated/0/Download, presses go to /storage/emulated/0, then to the volume
        // list, then close the dialog.
        layout.findViewById(R.id.img_btn_parent_folder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (!atStorageRoot) {
                        ExtendedFile parentDir;
                        File parentFile = currentDir.getParentFile();
                        if (parentFile != null) {
                            if (currentDir.getAbsolutePath().equals(storageRoot.getAbsolutePath())) {
                                pendingFiles.clear();
                                loadStorages();
                                // storageRoot is cleared after loadStorages, so the next volume
                                // tap sets a fresh root.
                                storageRoot = null;
                                return;
                            }
                            parentDir = new ExtendedFile(parentFile.getAbsolutePath());
                            pendingFiles.clear();
                            openDirectory(parentDir);
                            return;
                        }
                        pendingFiles.clear();
                    }
                    dismiss();
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });
        // A selected directory closes the dialog without reporting anything; only a non-directory
        // reaches the listener.
        layout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (atStorageRoot) {
                        resetSelection(SingleFilePickerDialog.this);
                        Toast.makeText(SingleFilePickerDialog.this.getActivity(), "Can't select a file at this location.", Toast.LENGTH_SHORT).show();
                    } else if (currentDir == storageRoot && selectedFile != null) {
                        if (!selectedFile.isDirectory()) {
                            // If the host does not implement OnFileSelectedListener, this field is
                            // null. The exception that follows is caught below and shown as a
                            // toast.
                            fileSelectedListener.onFileSelected(selectedFile, selectedName);
                        }
                        resetSelection(SingleFilePickerDialog.this);
                        dismiss();
                    } else if (selectedFile != null) {
                        if (!selectedFile.isDirectory()) {
                            fileSelectedListener.onFileSelected(selectedFile, selectedName);
                        }
                        resetSelection(SingleFilePickerDialog.this);
                        dismiss();
                    } else {
                        Toast.makeText(SingleFilePickerDialog.this.getActivity(), "No file was selected", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });
        layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The list view is reused for both the volume adapter and the file adapter, swapped with
        // setAdapter.
        this.recyclerView = layout.findViewById(R.id.listView1);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.sortButton = layout.findViewById(R.id.img_btn_sorter_or_storage);
        this.sortButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        // Taps do nothing at the volume list, where loadStorages also hides this button.
        this.sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!atStorageRoot) {
                    try {
                        // The sorter receives the live files list and is registered as target
                        // fragment with request code 103.
                        SorterDialog sorterDialog = new SorterDialog(files, 2);
                        sorterDialog.setTargetFragment(SingleFilePickerDialog.this, 103);
                        sorterDialog.show(SingleFilePickerDialog.this.getFragmentManager(), "FileIOSorterDialog");
                    } catch (Exception e) {
                        AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                    }
                }
            }
        });
        return layout;
    }

    /**
     * Every resume rebuilds the volume list, so navigation restarts there and free-space figures
     * are recomputed.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadStorages();
    }

    @Override
    public void onFilesSorted(ArrayList<ExtendedFile> fileList) {
        this.fileAdapter.notifyDataSetChanged();
        loadPreferences();
        SharedPreferences.Editor edit = this.prefs.edit();
        this.sortBy = this.prefs.getString("Sort_By_Order", "Name_Ascending");
        this.sortOrder = this.prefs.getString("File_Folder_Order", "Ascending");
        edit.apply();
    }

    @Override
    public void show(FragmentManager fragmentManager, String str) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, "FileIOSingleFilePickerDialog");
        transaction.commit();
    }

    /**
     * Any failure in the whole method is shown as a long error toast instead of being thrown to
     * the caller.
     */
    public final void loadStorages() {
        try {
            this.atStorageRoot = true;
            this.sortButton.setVisibility(View.INVISIBLE);
            this.sortText.setVisibility(View.INVISIBLE);
            // Cleared first so that repeated calls, from onResume and from the parent button, do not add
            // duplicate volumes.
            this.storages.clear();
            this.pathText.setText("/");
            for (FileInfo fileInfo : StorageHelpers.getStorageRoots(this.context)) {
                // Each volume is opened read-only so fstatvfs can read its block counts. If a
                // volume fails to open or stat, a toast is shown and that volume is left out. The
                // try-with-resources block closes the descriptor.
                try (ParcelFileDescriptor openFileDescriptor = this.context.getContentResolver().openFileDescriptor(Uri.fromFile(fileInfo), "r")) {
                    if (openFileDescriptor != null) {
                        StructStatVfs structStatVfs = Os.fstatvfs(openFileDescriptor.getFileDescriptor());
                        // volume size, and the part of it that is not available
                        fileInfo.size = structStatVfs.f_blocks * structStatVfs.f_bsize;
                        // fstatvfs fields are long, so the products do not overflow int. With
                        // f_blocks 1000, f_bsize 4096 and f_bavail 250, size is 4,096,000
                        // and lastModified (used) is 4,096,000 - 1,024,000 = 3,072,000.
                        fileInfo.lastModified = fileInfo.size - structStatVfs.f_bavail * structStatVfs.f_bsize;
                        this.storages.add(fileInfo);
                    }
                } catch (Exception e) {
                    Toast.makeText(this.context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // Collections.sort is stable, so the second sort keeps this alphabetical order within
            // each group.
            Collections.sort(this.storages, new Comparator() {
                @Override
                public int compare(Object obj, Object obj2) {
                    File file = (FileInfo) obj;
                    File file2 = (FileInfo) obj2;
                    return file.getName().toLowerCase(Locale.getDefault()).compareTo(file2.getName().toLowerCase(Locale.getDefault()));
                }
            });
            // Paths ending in "0" sort ahead of all others. "/storage/emulated/0" is therefore
            // listed first, and the remaining volumes follow in name order.
            Collections.sort(this.storages, new Comparator() {
                @Override
                public int compare(Object obj, Object obj2) {
                    File file = (FileInfo) obj;
                    File file2 = (FileInfo) obj2;
                    return (file.getAbsolutePath().endsWith("0") ? 0 : 1) - (file2.getAbsolutePath().endsWith("0") ? 0 : 1);
                }
            });
            // storageClickListener is set in onViewCreated, which runs before onResume first calls
            // this.
            this.storageAdapter = new StorageRootAdapter(this.context, this.storages, this.storageClickListener, true);
            this.recyclerView.setAdapter(this.storageAdapter);
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, this.context, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // On a failed cast the field stays null and only a toast reports it.
            this.fileSelectedListener = (OnFileSelectedListener) context;
        } catch (ClassCastException e) {
            Toast.makeText(getContext(), AppHelpers.newBuilder("onAttach: ClassCastException : ").append(e.getMessage()).toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Both listeners must be set before loadStorages or openDirectory builds an adapter, or
        // the adapters would receive null.
        this.storageClickListener = this;
        this.fileClickListener = this;
    }

    @Override
    public void onStorageRootClick(int position, View view) {
        // position indexes storages, the same list the storage adapter was built from.
        FileInfo fileInfo = this.storages.get(position);
        ExtendedFile extendedFile = new ExtendedFile(fileInfo.getAbsolutePath());
        this.storageRoot = extendedFile;
        // openDirectory replaces this text at once with "/" plus the volume name.
        this.pathText.setText(extendedFile.getAbsolutePath());
        openDirectory(extendedFile);
    }

    public final void loadPreferences() {
        // Throws if getActivity() is null, so this may only run while attached.
        this.prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        this.showHiddenFiles = this.prefs.getBoolean("Show_Hid_Files", false);
        this.sortBy = this.prefs.getString("Sort_By_Order", "Name_Ascending");
        this.sortOrder = this.prefs.getString("File_Folder_Order", "Ascending");
        // Hidden files are off and thumbnails are on unless the preferences say otherwise.
        this.showThumbnails = this.prefs.getBoolean("Show_File_Thumbnail", true);
    }

    /**
     * The files list is rebuilt in place rather than replaced, which keeps the reference that the
     * sorter dialog and onFilesSorted rely on. If listFiles returns null (for example, for an
     * unreadable folder) or an empty array, the list shown is empty.
     */
    public final void openDirectory(ExtendedFile directory) {
        this.atStorageRoot = false;
        this.files.clear();
        this.currentDir = directory;
        this.sortButton.setVisibility(View.VISIBLE);
        this.sortText.setVisibility(View.VISIBLE);
        // Reference comparison: it is true only when onStorageRootClick passes storageRoot itself.
        // The header then shows "/" plus the volume name, so a root of "/storage/emulated/0" shows
        // "/0". Subfolders show their full path.
        this.pathText.setText(this.storageRoot == directory ? AppHelpers.newBuilder("/").append(directory.getName()).toString() : directory.getPath());
        ExtendedFile[] listFiles = this.currentDir.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (ExtendedFile file : listFiles) {
                if (this.showHiddenFiles || !file.isHidden()) {
                    this.files.add(file);
                }
            }
        }
        Collections.sort(this.files, new SorterDialog.FileComparator(this.sortBy));
        // Because the sort is stable, the order from sortBy is kept within the folder group and
        // within the file group.
        Collections.sort(this.files, new SorterDialog.DirectoryFirstComparator(this.sortOrder));
        // Each directory gets a new adapter, and checkBoxes is pointed at that adapter's list, so
        // older check boxes are dropped.
        this.fileAdapter = new FileListAdapter(this.context, this.files, this.fileClickListener, true, this.showThumbnails);
        this.checkBoxes = this.fileAdapter.checkBoxes;
        this.recyclerView.setAdapter(this.fileAdapter);
    }

    /**
     * Matches by reference: only checkedBox ends up checked. If it isn't in the list, every box is
     * unchecked.
     */
    public final void checkExclusively(ArrayList<CheckBox> boxes, CheckBox checkedBox) {
        try {
            for (CheckBox box : boxes) {
                if (box != checkedBox) {
                    box.setChecked(false);
                } else {
                    box.setChecked(true);
                }
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }
    }

    {
        // The initializer runs at construction, before any lifecycle callback, so the clear()
        // calls in the handlers always find a list.
        this.files = new ArrayList<>();
        this.pendingFiles = new ArrayList<>();
        this.checkBoxes = new ArrayList<>();
        this.storages = new ArrayList<>();
        this.storageRoot = null;
        this.currentDir = null;
        this.selectedFile = null;
        this.selectedName = "";
        this.atStorageRoot = true;
        this.sortBy = "";
        this.sortOrder = "";
    }

    /**
     * The host activity must implement this to receive the pick; the second argument is filled
     * with selectedName.
     */
    public interface OnFileSelectedListener {
        void onFileSelected(ExtendedFile file, String path);
    }
}
