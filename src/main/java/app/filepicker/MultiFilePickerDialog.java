/*
 * Lets the user choose several files. It first lists storage roots with their total and used
 * bytes, then browses directories and collects taps into selectedFiles. On OK it gives the
 * attached host a list in which each chosen folder is replaced by its direct files. Navigation
 * state lives in atStorageRoot, currentDir and storageRootDir, selection state in selectedFiles,
 * selectMode and allSelected. loadStorages and openDirectory each build a new adapter for the one
 * RecyclerView, using views found in onCreateView and listeners set in onViewCreated, so the first
 * listing waits for onResume.
 */
package app.filepicker;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;
import app.util.StorageHelpers;

import com.TelriBex.FileOpsPro.R;

import app.filelist.StorageRootAdapter;
import app.filelist.ThumbnailAdapter;
import app.fileio.file.ExtendedFile;
import app.fileio.file.FileInfo;
import app.util.AppHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Lists storage roots, then directory contents, and reports the chosen files to the
 * SelectionListener.
 */
public class MultiFilePickerDialog extends DialogFragment implements StorageRootAdapter.StorageRootListener, ThumbnailAdapter.ThumbnailListener, SorterDialog.SortCallback {

    /**
     * Taken from the host context in onAttach. OK calls it with the final list, so a host that is
     * not a SelectionListener leaves it unset.
     */
    public SelectionListener selectionListener;
    /**
     * Also set in onAttach. It is used for toasts, for both adapters and for the content resolver
     * that stats each storage root.
     */
    public Context context;
    public ImageButton sortButton,selectAllButton;
    public StorageRootAdapter storageAdapter;
    public ThumbnailAdapter fileAdapter;
    public SharedPreferences prefs;
    public TextView parentPathView,selectCounterView, sortLabelView,selectAllText;
    public RelativeLayout selectCounterLayout;
    public RecyclerView recyclerView;
    /**
     * Filled by loadPreferences and read by openDirectory, which passes them to FileComparator and
     * DirectoryFirstComparator.
     */
    public String sortByOrder = "", folderOrder = "";
    /**
     * showHidden filters the listings in openDirectory and registerFiles; showThumbnails is only
     * passed on to ThumbnailAdapter.
     */
    public boolean showHidden, showThumbnails;
    /**
     * Entries of the directory on screen, in display order. Every position from the adapter
     * callbacks indexes into this list, and only openDirectory rebuilds it.
     */
    public ArrayList<ExtendedFile> files = new ArrayList<>();
    /**
     * Roots shown on the storage list, each with size and lastModified filled by loadStorages.
     */
    public ArrayList<FileInfo> storageItems = new ArrayList<>();
    /**
     * Chosen entries, folders included. contains and remove compare entries with equals, and the
     * list is expanded and sent to the host when OK is tapped.
     */
    public ArrayList<ExtendedFile> selectedFiles = new ArrayList<>();
    public StorageRootAdapter.StorageRootListener storageListener;
    public ThumbnailAdapter.ThumbnailListener fileListener;
    /**
     * storageRootDir is the root last picked from the storage list and is cleared when the parent
     * button leaves it. currentDir is whatever openDirectory last listed.
     */
    public ExtendedFile storageRootDir = null, currentDir = null;
    /**
     * selectMode makes a row tap toggle selection instead of opening a folder. atStorageRoot is
     * true while roots are listed. allSelected switches the header button between Select All and
     * Select None.
     */
    public boolean selectMode = false, atStorageRoot = true, allSelected= false;

    /**
     * Must be implemented by the host context. It receives files only, because OK replaces each
     * chosen folder with its direct files.
     */
    public interface SelectionListener {
        void onFilesSelected(ArrayList<ExtendedFile> selectedFiles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before the view
        // is inflated and returned.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the inflated layout's own background shows.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close the dialog; it closes only through OK, Cancel
        // or the parent button.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_context_file_picker, container, false);
        // Needs getActivity, which is non-null at this point. The sort keys must be loaded before
        // the first openDirectory runs.
        loadPreferences();
        selectCounterLayout = view.findViewById(R.id.rl_picker_header_counter_select_all);
        selectAllText = view.findViewById(R.id.txt_picker_header_select_all);
        selectCounterView = view.findViewById(R.id.txt_picker_header_counter);
        sortLabelView = view.findViewById(R.id.txt_picker_header_storage_sort);
        sortLabelView.setText("Sort");
        parentPathView = view.findViewById(R.id.txt_parent_path);
        ImageButton parentButton = view.findViewById(R.id.img_btn_parent_folder);
        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Every parent tap resets the counter and the Select All state first, even
                    // when the dialog then closes.
                    selectAllText.setText("Select All");
                    selectCounterView.setText("0");
                    allSelected = false;
                    selectCounterLayout.setVisibility(View.INVISIBLE);
                    // In select mode, this button drops the selection and reloads the current
                    // directory instead of navigating.
                    if (!selectMode) {
                        if (!atStorageRoot) {
                            // For example, from /storage/emulated/0/Music this gives
                            // /storage/emulated/0. When the current directory is the chosen root
                            // itself, the branch below returns to the root list instead.
                            File parentDir = currentDir.getParentFile();
                            if (parentDir != null) {
                                // Leaving the chosen storage root returns to the storage list
                                // instead of its real parent. storageRootDir is cleared after
                                // loadStorages.
                                if (currentDir.getAbsolutePath().equals(storageRootDir.getAbsolutePath())) {
                                    selectMode = false;
                                    selectedFiles.clear();
                                    loadStorages();
                                    storageRootDir = null;
                                } else {
                                    // This is a new object, so openDirectory's reference test
                                    // against storageRootDir fails and the full path is shown.
                                    ExtendedFile directory = new ExtendedFile(parentDir.getAbsolutePath());
                                    selectMode = false;
                                    selectedFiles.clear();
                                    openDirectory(directory);
                                }
                            } else {
                                // getParentFile is null only for a top-level path such as "/", so
                                // there is nowhere left to go and the dialog closes.
                                selectMode = false;
                                selectedFiles.clear();
                                dismiss();
                            }
                        } else {
                            // On the storage list there is no level above, so the parent button
                            // closes the dialog.
                            dismiss();
                        }
                    } else {
                        selectMode = false;
                        selectedFiles.clear();
                        openDirectory(currentDir);
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });
        Button ok = view.findViewById(R.id.btnOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the listener is not called. The dialog is dismissed in both cases.
                if (selectedFiles.size() != 0) {
                    // Built fresh, so the host gets a list that this dialog does not change
                    // afterwards.
                    ArrayList<ExtendedFile> pickedFiles = new ArrayList<>();
                    for (ExtendedFile file : selectedFiles) {
                        // A selected directory contributes only its direct non-directory children,
                        // filtered by showHidden. Nested folders are not descended.
                        if (file.isDirectory()) {
                            // Example: selecting a.txt and a folder F that holds b.txt and a
                            // subfolder S yields [a.txt, b.txt]; S and everything in it are left
                            // out.
                            ArrayList<File> fileList = registerFiles(file);
                            for (File file1 : fileList) {
                                if (!file1.isDirectory()) {
                                    // The cast relies on the listing coming from
                                    // ExtendedFile.listFiles.
                                    pickedFiles.add((ExtendedFile) file1);
                                }
                            }
                        } else {
                            pickedFiles.add(file);
                        }
                    }
                    // Called before dismiss, while the dialog is still attached.
                    selectionListener.onFilesSelected(pickedFiles);
                } else {
                    Toast.makeText(context, "No file(s) selected.", Toast.LENGTH_LONG).show();
                }
                dismiss();
            }
        });
        Button cancel = view.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never calls the listener, so the host learns nothing of the selection.
                dismiss();
            }
        });
        recyclerView = view.findViewById(R.id.listView1);
        // A fixed size tells RecyclerView that adapter changes do not resize the view itself. The
        // cache keeps up to 20 off-screen rows bound.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // A vertical list. Its adapter is set later by loadStorages or openDirectory.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        selectAllButton = view.findViewById(R.id.img_btn_picker_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Example: with 1 of 5 entries chosen, a tap selects all 5 and shows "5". The
                    // next tap clears the selection to 0 and reloads the directory.
                    if (allSelected) {
                        selectedFiles.clear();
                        selectAllText.setText("Select All");
                        selectCounterView.setText("0");
                        allSelected = false;
                        selectCounterLayout.setVisibility(View.INVISIBLE);
                        // Reopening the directory rebuilds the adapter so the rows redraw
                        // unchecked.
                        openDirectory(currentDir);
                    } else {
                        // Select All only acts when at least one item is already selected. It
                        // replaces the selection with every listed entry and sets each entry's
                        // selected flag.
                        if (selectedFiles.size() > 0) {
                            selectedFiles.clear();
                            for (int i = 0; i < files.size(); i++) {
                                ExtendedFile file = files.get(i);
                                // selectedFiles was just cleared, so this only skips entries that
                                // appear twice in files.
                                if (!selectedFiles.contains(file)) {
                                    file.selected = true;
                                    selectedFiles.add(file);
                                }
                            }
                            // The adapter is notified in place because files itself did not
                            // change, only each entry's selected flag.
                            fileAdapter.notifyDataSetChanged();
                            selectAllText.setText("Select None");
                            // "%01d" prints a plain decimal with at least one digit, so 7 gives
                            // "7" and 12 gives "12".
                            String text = String.format("%01d", selectedFiles.size());
                            selectCounterView.setText(text);
                            allSelected = true;
                        }
                    }
                    // Recomputed after either branch. Clearing turns select mode off, and Select
                    // All with a prior selection leaves it on.
                    selectMode = selectedFiles.size() > 0;
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, context, Toast.LENGTH_LONG);
                }
            }
        });
        sortButton = view.findViewById(R.id.img_btn_sorter_or_storage);
        sortButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting is only offered inside a directory; at the storage list the button does
                // nothing.
                if (!atStorageRoot) {
                    try {
                        // The sorter receives the same files list that the adapter shows.
                        SorterDialog sorterDialog = new SorterDialog(files, 2);
                        // Registers this fragment as the target, with request code 103, so the
                        // sorter can reach this instance.
                        sorterDialog.setTargetFragment(MultiFilePickerDialog.this, 103);
                        sorterDialog.show(getFragmentManager(), "FileIOSorterDialog");
                    } catch (Exception e) {
                        AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        return view;
    }

    // Lists the direct children of a directory, skipping hidden ones unless they are shown.
    private ArrayList<File> registerFiles(ExtendedFile directory) {
        ArrayList<File> fileList = new ArrayList<>();
        // A null or empty listing yields an empty list.
        ExtendedFile[] children = directory.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                // showHidden is read when this runs, so a preference change applies only after the
                // next loadPreferences.
                if (showHidden || !child.isHidden()) {
                    fileList.add(child);
                }
            }
        }
        return fileList;
    }

    /**
     * Runs after onCreateView and onViewCreated, so the views and storageListener that
     * loadStorages uses already exist. selectedFiles is not cleared here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every time this runs, the view returns to the storage list.
        loadStorages();
    }

    @Override
    public void onFilesSorted(ArrayList<ExtendedFile> sortedFiles) {
        // The sorted list argument is not read. The adapter refreshes and the sort keys are reread
        // from preferences so later openDirectory calls use them.
        this.fileAdapter.notifyDataSetChanged();
        loadPreferences();
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor edit = prefs.edit();
        sortByOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        edit.apply();
    }

    /**
     * Replaces DialogFragment.show with a plain add and commit. commit runs asynchronously and
     * throws IllegalStateException if the host has already saved its state.
     */
    @Override
    public void show(FragmentManager manager, String id) {
        FragmentTransaction ft = manager.beginTransaction();
        // The id argument is not used; the tag is always "FileIOPickerDialog".
        ft.add(this, "FileIOPickerDialog");
        ft.commit();
    }

    /**
     * Resets to the storage list, hides sorting and fills each root's total size and used bytes.
     */
    public final void loadStorages() {
        try {
            // Leaving a directory drops select mode, but selectedFiles keeps its entries.
            selectMode = false;
            atStorageRoot = true;
            // Sorting only applies to directory listings, so its button and label are hidden on
            // the root list.
            sortButton.setVisibility(View.INVISIBLE);
            sortLabelView.setVisibility(View.INVISIBLE);
            // Cleared first so that repeated calls, such as one on each onResume, do not list a
            // root twice.
            storageItems.clear();
            parentPathView.setText("/");
            Iterator<FileInfo> iterator = StorageHelpers.getStorageRoots(context).iterator();
            while (iterator.hasNext()) {
                FileInfo storage = iterator.next();
                try {
                    // A read-only descriptor for the root's file Uri is opened so that fstatvfs
                    // can query the file system that holds it.
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.fromFile(storage), "r");
                    // A storage whose descriptor is null or fails to open is left out of the list;
                    // failures only show a short toast.
                    if (pfd != null) {
                        StructStatVfs stat = Os.fstatvfs(pfd.getFileDescriptor());
                        // StructStatVfs fields are long, so the products do not overflow int.
                        // Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000 total; with
                        // 250,000 available blocks, 1,024,000,000 are free and 3,072,000,000 are
                        // used.
                        long totalSize = stat.f_blocks * stat.f_bsize;
                        long presentSize = stat.f_bavail * stat.f_bsize;
                        long usedSize = totalSize - presentSize;
                        storage.size = totalSize;
                        // lastModified holds the used byte count here, not a time.
                        storage.lastModified = usedSize;
                        // Only roots that were statted are added, so every listed root has its
                        // sizes set.
                        storageItems.add(storage);
                        pfd.close();
                    }
                } catch (Exception e) {
                    // One failing root shows its message and the loop goes on to the rest.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // A raw Comparator, so the casts supply the type. Names are compared lowercased in the
            // default locale; for example, "B" and "a" compare as "b" and "a", so "a" comes first.
            Collections.sort(storageItems, new Comparator() {
                public int compare(Object obj, Object obj2) {
                    File fI = (FileInfo) obj;
                    File fI2 = (FileInfo) obj2;
                    return fI.getName().toLowerCase(Locale.getDefault()).compareTo(fI2.getName().toLowerCase(Locale.getDefault()));
                }
            });
            // Collections.sort is stable, so this second pass only moves paths ending in "0" ahead
            // of the rest; within each group the name order from the first sort is kept.
            Collections.sort(storageItems, new Comparator() {
                public int compare(Object obj, Object obj2) {
                    File fI = (FileInfo) obj;
                    File fI2 = (FileInfo) obj2;
                    // Each side scores 0 if its path ends in "0" and 1 otherwise. Comparing
                    // "/storage/emulated/0" with "/storage/ABCD" gives 0 - 1 = -1, so the first
                    // path goes ahead.
                    return (!fI.getAbsolutePath().endsWith("0") ? 1 : 0) - (!fI2.getAbsolutePath().endsWith("0") ? 1 : 0);
                }
            });
            // Each call builds a new adapter that replaces whatever list the RecyclerView showed;
            // storageListener must already be set.
            storageAdapter = new StorageRootAdapter(context, storageItems, storageListener, true);
            recyclerView.setAdapter(storageAdapter);
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before the cast, so it is set even when the host is not a SelectionListener.
        this.context = context;
        try {
            // The attached context must implement SelectionListener. Otherwise a toast is shown
            // and selectionListener stays unset.
            selectionListener = (SelectionListener) context;
        } catch (ClassCastException e) {
            Toast.makeText(getContext(), "onAttach: ClassCastException : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adapters capture these fields when built, so they must be set before loadStorages or
        // openDirectory creates one.
        storageListener = this;
        fileListener= this;
    }

    /**
     * Row tap from ThumbnailAdapter. With a.txt selected, tapping folder F adds F to the selection
     * instead of opening it. With nothing selected, the same tap opens F unless its box is already
     * checked.
     */
    @Override
    public void onItemClick(int position, View v) {
        try {
            // This reflects the selection before this tap. While anything is selected, every tap
            // toggles membership, directories included.
            selectMode = selectedFiles.size() > 0;
            // Shown on every tap and hidden again below once the selection is empty.
            selectCounterLayout.setVisibility(View.VISIBLE);
            ExtendedFile file = files.get(position);
            // Expects the row to contain a view tagged "FMItemCB" plus the position. If it is
            // missing, findViewWithTag returns null and the resulting exception is shown as a
            // toast.
            CheckBox checkBox = v.findViewWithTag("FMItemCB" + position);
            if (selectMode) {
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                    checkBox.setChecked(true);
                } else {
                    selectedFiles.remove(file);
                    checkBox.setChecked(false);
                }
            } else if (file.isDirectory()) {
                if (!checkBox.isChecked()) {
                    openDirectory(file);
                }
            } else if (selectedFiles.contains(file)) {
                // Outside select mode a file tap still toggles membership, so the first file tap
                // starts a selection that later taps extend.
                checkBox.setChecked(false);
                selectedFiles.remove(file);
            } else {
                checkBox.setChecked(true);
                selectedFiles.add(file);
            }
            // An emptied selection leaves select mode and hides the counter.
            if (selectedFiles.size() == 0) {
                selectMode = false;
                selectCounterLayout.setVisibility(View.INVISIBLE);
            }
            String text =  String.format("%01d", selectedFiles.size());
            selectCounterView.setText(text);
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }

    }

    /**
     * Storage list tap. The position indexes storageItems in the order loadStorages sorted it
     * into.
     */
    @Override
    public void onStorageRootClick(int position, View view) {
        File storageDir = storageItems.get(position);
        // Built from the path because storageItems holds FileInfo, while openDirectory takes
        // ExtendedFile.
        ExtendedFile directory = new ExtendedFile(storageDir.getAbsolutePath());
        // Remembered so the parent button can tell, by path, when browsing has returned to this
        // root.
        storageRootDir = directory;
        parentPathView.setText(directory.getAbsolutePath());
        openDirectory(directory);
    }

    /**
     * Throws NullPointerException when no activity is attached, because getActivity is null then.
     */
    public final void loadPreferences(){
        // Defaults: hidden files off, "Name_Ascending", "Ascending", thumbnails on.
        prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        showHidden = prefs.getBoolean("Show_Hid_Files",  false);
        sortByOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        showThumbnails = prefs.getBoolean("Show_File_Thumbnail", true);
    }

    /**
     * Relists the directory, applying showHidden and the saved sort order, and replaces the
     * adapter.
     */
    public final void openDirectory(ExtendedFile directory) {
        // Only the mode is reset; selectedFiles is kept. Callers that want a fresh selection clear
        // it first, as the parent button does.
        selectMode = false;
        atStorageRoot = false;
        // Cleared in place rather than replaced, so every existing reference to files sees the new
        // contents.
        files.clear();
        // Set before listing, so the parent button and Select None work from this directory.
        currentDir = directory;
        sortButton.setVisibility(View.VISIBLE);
        sortLabelView.setVisibility(View.VISIBLE);
        // This is a reference comparison. Only the exact object stored by onStorageRootClick shows as
        // "/" plus its name; a new ExtendedFile for the same path shows the full path.
        if (storageRootDir == directory) {
            parentPathView.setText("/" + directory.getName());
        } else {
            parentPathView.setText(directory.getPath());
        }
        ExtendedFile[] allFiles = currentDir.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            for (File file1 : allFiles) {
                if (showHidden || !file1.isHidden()){
                    // The array is ExtendedFile[], so the cast back from the File loop variable
                    // cannot fail.
                    files.add((ExtendedFile) file1);
                }
            }
        }
        Collections.sort(files, new SorterDialog.FileComparator(sortByOrder));
        // The second sort decides the grouping. Because the sort is stable, entries it ranks equal
        // keep the order from the first sort.
        Collections.sort(files, new SorterDialog.DirectoryFirstComparator(folderOrder));
        // Each call builds a new adapter with fileListener and showThumbnails as they stand now.
        fileAdapter = new ThumbnailAdapter(context, files, fileListener, true, showThumbnails);
        recyclerView.setAdapter(fileAdapter);
    }

    /**
     * Checkbox callback. Unlike onItemClick it never opens a folder, so folders can be selected
     * directly. Example: checking a.txt then b.txt shows 2; unchecking both returns the count to
     * 0, ends select mode and hides the counter.
     */
    @Override
    public void onItemCheck(int position,View v) {
        try {
            selectMode = selectedFiles.size() > 0;
            selectCounterLayout.setVisibility(View.VISIBLE);
            ExtendedFile file = files.get(position);
            // Only membership changes here; the checkbox state is left as the row set it.
            if (selectedFiles.contains(file)) {
                selectedFiles.remove(file);
            } else {
                selectedFiles.add(file);
            }
            if (selectedFiles.size() == 0) {
                selectMode = false;
                selectCounterLayout.setVisibility(View.INVISIBLE);
            }
            String text =  String.format("%01d", selectedFiles.size());
            selectCounterView.setText(text);
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }

    }

    /**
     * Long-press callback. It toggles membership and flips the row's box without opening folders,
     * so a long press on a folder selects it even when nothing is selected yet.
     */
    @Override
    public void onItemLongClick(int position,View v) {

        try {
            selectMode = selectedFiles.size() > 0;
            selectCounterLayout.setVisibility(View.VISIBLE);
            ExtendedFile file = files.get(position);
            // Uses the same tag lookup as onItemClick; a missing box ends in the catch below with
            // a toast.
            CheckBox checkBox = v.findViewWithTag("FMItemCB" + position);
            // Membership toggles the same way in both branches; only the checkbox is set from its
            // previous state.
            if (!checkBox.isChecked()) {
                checkBox.setChecked(true);
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                } else {
                    selectedFiles.remove(file);
                }
            } else {
                checkBox.setChecked(false);
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                } else {
                    selectedFiles.remove(file);
                }
            }
            if (selectedFiles.size() == 0) {
                selectMode = false;
                selectCounterLayout.setVisibility(View.INVISIBLE);
            }
            String text =  String.format("%01d", selectedFiles.size());
            selectCounterView.setText(text);
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }
    }
}
