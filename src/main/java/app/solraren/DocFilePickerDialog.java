/*
 * Shows a file picker dialog that browses folders granted through the Storage Access Framework and
 * hands the chosen files to the host activity. Granted tree URIs are kept as a string set in
 * shared preferences; onResume lists them as storage roots, and tapping a root or a folder calls
 * loadFolder, which queries the children through the ContentResolver. The shared lists items,
 * allItems and selectedItems, plus the flags atStorageRoot and selectionMode, are what the back
 * button, the item listeners and the OK button read to decide what to do. On OK, each selected
 * folder is replaced by its direct non-folder children before the callback runs.
 */
package app.solraren;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filemanager.adapter.FileItemAdapter;
import app.filemanager.adapter.RootItemAdapter;
import app.model.FileItem;
import app.util.AppHelpers;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.TelriBex.FileOpsPro.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as the listener for the root list, the file list and the sorter, so both adapters and the
 * sorter call back into this one fragment and share its state.
 */
public class DocFilePickerDialog extends DialogFragment implements RootItemAdapter.OnRootItemClickListener, FileItemAdapter.OnItemActionListener, SorterDialog.SortListener {

    public TextView selectAllText;
    public RootItemAdapter storageAdapter;
    public RootItemAdapter.OnRootItemClickListener storageListener;
    /**
     * The storage root the user opened last, or null while the roots list is showing; the back
     * button compares currentItem to it to decide when to return to the roots.
     */
    public FileItem rootItem;
    public ImageButton sorterButton;
    /**
     * True until the user touches the tutorial checkbox; while true, opening the tree picker first
     * shows the tutorial dialog.
     */
    public boolean safTutorialPending;
    /** Set by a cancelled tree picker, so that the resume right after it does not start the picker again. */
    public boolean treePickerCancelled;
    public boolean showHiddenFiles;
    public TextView sortText;
    public TextView pathText;
    public boolean showThumbnails;
    public RecyclerView recyclerView;
    public TextView selectedCountText;
    public FileItemAdapter.OnItemActionListener itemListener;
    public FileItemAdapter fileAdapter;
    /**
     * Sort key and folder order read from preferences; loadFolder passes them to the two
     * comparators on every load.
     */
    public String sortBy = "";
    public boolean allSelected;
    public String folderOrder = "";
    public RelativeLayout selectionHeader;
    public ImageButton selectAllButton;
    /**
     * The folder whose children are listed; back and select-all reload or step up from it.
     */
    public FileItem currentItem;
    /**
     * The rows the adapter shows, after hidden entries are filtered out; at the roots level it
     * holds the roots instead, so positions from either adapter index into it.
     */
    public ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Every child returned by the last folder query, hidden ones included, before filtering into
     * items.
     */
    public ArrayList<FileItem> allItems = new ArrayList<>();
    /**
     * Items ticked by the user; it can hold folders, which are expanded only when OK is pressed.
     */
    public ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * True while at least one item is selected; taps then toggle selection instead of opening
     * folders.
     */
    public boolean selectionMode;
    public Context context;
    /**
     * True while the roots list is showing; it switches the sorter button between sorting and
     * adding a new tree.
     */
    public boolean atStorageRoot = true;
    public SharedPreferences prefs;

    /**
     * The host activity cast in onAttach; it stays null when the host does not implement
     * PickerCallback.
     */
    public PickerCallback callback;

    public interface PickerCallback {
        void onFilesSelected(ArrayList<FileItem> selectedFiles);
    }

    /**
     * The cursor values are read by index (0 id, 1 MIME type, 2 name, 3 last modified, 4 flags, 5
     * size), so this order must stay in step with those reads.
     */
    public static final String[] DOCUMENT_COLUMNS = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_ICON
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which happens
        // after this method returns the view.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancel turned off, the back key and touches outside do not close the picker; only
        // the buttons in the layout do.
        setCancelable(false);
        View v = inflater.inflate(R.layout.dialog_context_file_picker, container, false);
        // Preferences must load before any folder is listed, because the hidden-file, thumbnail
        // and sort settings are read from these fields.
        loadPreferences();

        selectionHeader = v.findViewById(R.id.rl_picker_header_counter_select_all);
        selectAllText = v.findViewById(R.id.txt_picker_header_select_all);
        selectedCountText = v.findViewById(R.id.txt_picker_header_counter);
        sortText = v.findViewById(R.id.txt_picker_header_storage_sort);
        pathText = v.findViewById(R.id.txt_parent_path);

        ImageButton imgBackButton = v.findViewById(R.id.img_btn_parent_folder);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The labels and counter are reset first, so whichever branch runs, the header no
                // longer shows a stale selection.
                try {
                    selectAllText.setText("Select All");
                    selectedCountText.setText("0");
                    allSelected = false;
                    selectionHeader.setVisibility(View.INVISIBLE);
                    // With a selection active, back only clears it and redraws the same folder;
                    // otherwise it steps up one level, and at the roots level it closes the
                    // dialog.
                    if (!selectionMode) {
                        if (!atStorageRoot) {
                            // Children built by loadFolder carry the folder they were listed from
                            // as parent, so this walks up one level; a root item has no parent and
                            // falls through to the next check.
                            if (currentItem.parent != null) {
                                selectionMode = false;
                                selectedItems.clear();
                                loadFolder(currentItem.parent);
                                return;
                            } else if (currentItem == rootItem) {
                                selectionMode = false;
                                selectedItems.clear();
                                loadStorageRoots();
                                rootItem = null;
                                return;
                            } else if (rootItem != null) {
                                return;
                            }
                            selectionMode = false;
                            selectedItems.clear();
                        }
                        // nothing left to go back to, close the picker
                        dismiss();
                    } else {
                        // Reloading the current folder rebuilds the adapter, which clears every
                        // checkbox shown.
                        selectionMode = false;
                        selectedItems.clear();
                        loadFolder(currentItem);
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });

        Button btnOk = v.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With nothing selected, a toast is shown and the dialog still closes.
                if (selectedItems.size() != 0) {
                    ArrayList<FileItem> selected = new ArrayList<>();
                    for (FileItem item : selectedItems) {
                        // Only the direct children of a selected folder are collected; subfolders
                        // inside it are skipped, not walked into.
                        if (item.isDirectory()) {
                            // a selected folder contributes its direct files
                            ArrayList<FileItem> temp = new ArrayList<>();
                            ArrayList<FileItem> docFiles;
                            Uri uri = item.uri;
                            ContentResolver resolver = context.getContentResolver();
                            Uri childrenUri;
                            try {
                                // getDocumentId throws when the URI is a bare tree URI, such as a
                                // root loaded from preferences, so the tree's own document id is
                                // used instead to list the tree's top level.
                                childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                                        DocumentsContract.getDocumentId(uri));
                            } catch (Exception e) {
                                childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                                        DocumentsContract.getTreeDocumentId(uri));
                            }
                            Cursor c = null;
                            try {
                                c = resolver.query(childrenUri, DOCUMENT_COLUMNS, null, null, null);
                                // A null cursor throws here, which the catch turns into a toast
                                // and leaves temp empty.
                                while (Objects.requireNonNull(c).moveToNext()) {
                                    String documentId = c.getString(0);
                                    String mimeType = c.getString(1);
                                    String displayName = c.getString(2);
                                    String lastModified = c.getString(3);
                                    String size = c.getString(5);
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                                    temp.add(new FileItem(documentId, mimeType, displayName, size, lastModified, documentUri,
                                            item, null));
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                            // pair each child with the document file at the same position
                            DocumentFile[] extractedFiles = item.documentFile.listFiles();
                            int i = 0;
                            for (FileItem childItem : temp) {
                                childItem.documentFile = extractedFiles[i];
                                i++;
                            }
                            docFiles = temp;

                            ArrayList<FileItem> filteredFiles = new ArrayList<>();
                            for (FileItem file : docFiles) {
                                // Hidden children are dropped unless the hidden-files setting is
                                // on, the same filter loadFolder applies.
                                if (showHiddenFiles || !file.isHidden()) {
                                    filteredFiles.add(file);
                                }
                            }
                            for (FileItem file : filteredFiles) {
                                if (!file.isDirectory()) {
                                    selected.add(file);
                                }
                            }
                        } else {
                            selected.add(item);
                        }
                    }
                    // The callback gets plain files only, in selection order, with each folder's
                    // files at that folder's position.
                    callback.onFilesSelected(selected);
                } else {
                    Toast.makeText(context, "No file(s) selected.", Toast.LENGTH_LONG).show();
                }
                dismiss();
            }
        });

        Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        recyclerView = v.findViewById(R.id.listView1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        selectAllButton = v.findViewById(R.id.img_btn_picker_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (allSelected) {
                        selectedItems.clear();
                        selectAllText.setText("Select All");
                        selectedCountText.setText("0");
                        allSelected = false;
                        selectionHeader.setVisibility(View.INVISIBLE);
                        loadFolder(currentItem);
                    } else {
                        // Select-all acts only once at least one item is already selected; with an
                        // empty selection the press does nothing.
                        if (selectedItems.size() > 0) {
                            selectedItems.clear();
                            int i;
                            // Every visible row is selected; allItems is not used, so hidden
                            // entries stay unselected.
                            for (i = 0; i < items.size(); i++) {
                                FileItem item = items.get(i);
                                if (!selectedItems.contains(item)) {
                                    item.selected = true;
                                    selectedItems.add(item);
                                }
                            }
                            fileAdapter.notifyDataSetChanged();
                            selectAllText.setText("Select None");
                            selectedCountText.setText(String.format("%01d", selectedItems.size()));
                            allSelected = true;
                        }
                    }
                    // Recomputed after either branch, so clearing the selection also leaves
                    // selection mode.
                    selectionMode = selectedItems.size() > 0;
                } catch (Exception ex) {
                    AppHelpers.showErrorToast(ex, context, Toast.LENGTH_LONG);
                }
            }
        });

        sorterButton = v.findViewById(R.id.img_btn_sorter_or_storage);
        sorterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inside a folder the button sorts the listed items; at the roots level it adds a
                // new storage tree instead.
                if (!atStorageRoot) {
                    try {
                        // create new instance of sorter for each click
                        SorterDialog sorterDialog = new SorterDialog(items, 2);
                        sorterDialog.setTargetFragment(DocFilePickerDialog.this,103);
                        sorterDialog.show(getFragmentManager(), "DocFileSorterDialog");
                    } catch (Exception e) {
                        AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                    }
                } else {
                    // check for saf tutorial pref
                    if (safTutorialPending) {
                        showSafTutorial();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Request code 42 is the same one used by loadStorageRoots and the
                        // tutorial; onActivityResult does not check it.
                        startActivityForResult(intent, 42);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every call returns the view to the storage roots, dropping any open folder and selection
        // state; only the call right after a cancelled tree picker leaves the list as it is.
        if (!treePickerCancelled) {
            loadStorageRoots();
        }
        treePickerCancelled = false;
    }

    @Override
    public void onSorted(ArrayList<FileItem> sortedItems) {
        // Redraws the adapter with the order SorterDialog left in items, then rereads the sort
        // settings so the next loadFolder sorts the same way.
        fileAdapter.notifyDataSetChanged();
        loadPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        editor.apply();
    }

    @Override
    public void onRootItemClick(int pos, View rootView) {
        // At the roots level items holds the root entries, so pos indexes the roots list.
        FileItem item = items.get(pos);
        rootItem = item;
        pathText.setText(formatPath(item.documentFile.getName(), true));
        loadFolder(item);
    }

    /**
     * Show the picker dialog
     */
    @Override
    public void show(FragmentManager fragmentManager,
            String tag) {
        // The dialog is added under the fixed tag "DocFilePickerDialog" whatever tag is passed,
        // and the commit is queued rather than run at once.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, "DocFilePickerDialog");
        ft.commit();
    }

    public final void loadFolder(FileItem item) {
        // Opening any folder leaves selection mode and switches the header button to sorting;
        // selectedItems is not cleared here, so callers that need an empty selection clear it
        // first.
        selectionMode = false;
        atStorageRoot = false;
        sorterButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        sortText.setText("Sort");
        items.clear();
        allItems.clear();
        currentItem = item;
        Uri uri = item.uri;
        // A root shows its display name; deeper folders show their document id with each ':'
        // turned into '/', for example "abc:x/y" shows as "/abc/x/y".
        if (rootItem == item) {
            pathText.setText(formatPath(item.documentFile.getName(), true));
        } else {
            pathText.setText(formatPath(item.documentId, false));
        }
        Cursor c = null;
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri;
        try {
            // Same fallback as in the OK handler: a root's tree URI has no document part, so the
            // tree document id is used.
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        } catch (Exception e) {
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                    DocumentsContract.getTreeDocumentId(uri));
        }
        try {
            c = resolver.query(childrenUri, DOCUMENT_COLUMNS, null, null, null);
            // A null cursor throws into the catch, leaving allItems empty and the list blank after
            // a toast.
            while (Objects.requireNonNull(c).moveToNext()) {
                String documentId = c.getString(0);
                String mimeType = c.getString(1);
                String displayName = c.getString(2);
                String lastModified = c.getString(3);
                String flags = c.getString(4);
                String size = c.getString(5);
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                FileItem f = new FileItem(documentId, mimeType, displayName, size, lastModified, documentUri,
                        currentItem, null);
                allItems.add(f);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // pair each child with the document file at the same position
        DocumentFile[] sourceFiles = currentItem.documentFile.listFiles();
        int i = 0;
        for (FileItem f : allItems) {
            f.documentFile = sourceFiles[i];
            i++;
        }

        // allItems keeps hidden entries so the full result is available; items gets only what is
        // shown.
        for (FileItem f : allItems) {
            if (showHiddenFiles || !f.isHidden()) {
                items.add(f);
            }
        }
        // Collections.sort is stable, so the second sort keeps the key order from the first among
        // items it ranks equal.
        Collections.sort(items,
                new SorterDialog.SortKeyComparator(sortBy));
        Collections.sort(items,
                new SorterDialog.FolderFirstComparator(folderOrder));

        // A new adapter is built on every load, so the rows start unchecked even if selectedItems
        // still holds entries.
        fileAdapter = new FileItemAdapter(context, items, itemListener, true, showThumbnails);
        recyclerView.setAdapter(fileAdapter);
    }

    public final void loadStorageRoots() {
        try {
            selectionMode = false;
            atStorageRoot = true;
            sorterButton.setBackgroundResource(R.drawable.ic_storage_24dp);
            sortText.setText("Storage");
            items.clear();
            pathText.setText("/");
            // Preferences are reread each time, so a tree added in onActivityResult shows on the
            // next call.
            prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            Set<String> allRoots = prefs.getStringSet("Storage_Devices", null);
            // With no stored roots, the user is sent straight to the tree picker (or the tutorial
            // first) to grant one.
            if (allRoots == null) {
                if (safTutorialPending) {
                    showSafTutorial();
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }
            } else {
                try {
                    for (String root : allRoots) {
                        long totalSpace = 0, freeSpace = 0, blockSize = 0;
                        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(context,
                                Uri.parse(root));

                        FileItem f = null;
                        // A tree URI not ending in an encoded ':' is a subfolder grant and gets no
                        // space figures.
                        if (!root.endsWith("%3A")) {
                            f = new FileItem(null, null, null, null, null,
                                    Uri.parse(root), null, rootDocumentFile);
                        } else {
                            // a tree uri ending in an encoded ':' is a volume root, read its space usage
                            ParcelFileDescriptor pfd = null;
                            // The tree's top document is opened read-only just to run fstatvfs on
                            // its descriptor.
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(root),
                                    DocumentsContract.getTreeDocumentId(Uri.parse(root)));
                            try {
                                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                                // If opening or statvfs fails, a toast is shown and the three
                                // counts stay 0, so the root shows zero space.
                                StructStatVfs stv = Os.fstatvfs(pfd.getFileDescriptor());
                                totalSpace = stv.f_blocks;
                                freeSpace = stv.f_bavail;
                                blockSize = stv.f_bsize;
                            } catch (FileNotFoundException | ErrnoException e) {
                                Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            } finally {
                                if (pfd != null) {
                                    pfd.close();
                                }
                            }
                            f = new FileItem(null, null, null, null, null, Uri.parse(root),
                                    null, rootDocumentFile);
                            // The fields are reused to carry space: lastModified holds total bytes
                            // and size holds used bytes; with 1000 blocks, 400 available and
                            // 4096-byte blocks that gives 4,096,000 total and 2,457,600 used.
                            f.lastModified = totalSpace * blockSize;
                            f.size = f.lastModified - freeSpace * blockSize;
                        }
                        items.add(f);
                    }
                    // First orders roots by display name, ignoring case in the default locale.
                    Collections.sort(items, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem old, FileItem current) {
                            return old.documentFile.getName().toLowerCase(Locale.getDefault())
                                    .compareTo(current.documentFile.getName().toLowerCase(Locale.getDefault()));
                        }
                    });
                    // The stable second sort moves volume roots (URIs ending "%3A") ahead of
                    // folder grants while keeping the name order inside each group; an old volume
                    // against a current folder gives 0 − 1 = −1.
                    Collections.sort(items, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem old, FileItem current) {
                            return (current.uri.toString().endsWith("%3A") ? 1 : 0)
                                    - (old.uri.toString().endsWith("%3A") ? 1 : 0);
                        }
                    });
                    // storageListener is set in onViewCreated, which runs before onResume, so it
                    // is in place when this adapter is built.
                    storageAdapter = new RootItemAdapter(context, items, storageListener, true);
                    recyclerView.setAdapter(storageAdapter);
                } catch (Exception e) {
                    // Any failure while building the roots, such as a stored URI that no longer
                    // resolves to a name, drops the whole list and shows this toast.
                    Toast.makeText(context,
                            "Invalid root path detected, Please revert back to default settings and re-launch Manager to select a root point again.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The request code is not checked, so any OK result with data is treated as a picked tree.
        // Any other result is a cancel, which only keeps the next resume from starting it again.
        if (resultCode == Activity.RESULT_OK) {
            // On success the new tree is stored and the roots list reloads, so the added volume
            // appears at once.
            Uri treeUri = resultData.getData();
            context.grantUriPermission(context.getPackageName(), treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Taking the persistable grant keeps access to the tree after the app restarts, which
            // the roots stored in preferences depend on.
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> storage_devices = prefs.getStringSet("Storage_Devices", null);
            if (storage_devices == null) {
                storage_devices = new HashSet<String>();
                storage_devices.add(treeUri.toString());
                editor.putStringSet("Storage_Devices", storage_devices);
            } else {
                // The set returned by getStringSet must not be changed in place, so a copy gets
                // the new URI before it is written back.
                Set<String> new_storage_devices = new HashSet<String>(storage_devices);
                new_storage_devices.add(treeUri.toString());
                editor.remove("Storage_Devices");
                editor.putStringSet("Storage_Devices", new_storage_devices);
            }
            editor.apply();
            loadStorageRoots();
        } else {
            treePickerCancelled = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // The host activity must implement PickerCallback; if it does not, a toast is shown
            // and callback stays null.
            callback = (PickerCallback) context;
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
        // Both adapters are built with these fields, so they must be set before onResume first
        // lists the roots.
        storageListener = this;
        itemListener = this;
    }

    // recyclerview onclick listeners
    @Override
    public void onItemClick(int pos, View rootView) {
        try {
            // The mode is taken from the selection size before this tap, so the first tap on a
            // file selects it rather than treating it as a toggle in selection mode.
            selectionMode = selectedItems.size() > 0;
            selectionHeader.setVisibility(View.VISIBLE);

            FileItem clickedItem = items.get(pos);
            // The checkbox is found through a tag built from the row position, which the adapter
            // must set the same way.
            CheckBox cb = rootView.findViewWithTag("FMItemCB" + pos);
            if (selectionMode) {
                if (!selectedItems.contains(clickedItem)) {
                    selectedItems.add(clickedItem);
                    cb.setChecked(true);
                } else {
                    selectedItems.remove(clickedItem);
                    cb.setChecked(false);
                }
            } else if (clickedItem.isDirectory()) {
                if (!cb.isChecked()) {
                    loadFolder(clickedItem);
                }
            } else {
                if (selectedItems.contains(clickedItem)) {
                    cb.setChecked(false);
                    selectedItems.remove(clickedItem);
                } else {
                    cb.setChecked(true);
                    selectedItems.add(clickedItem);
                }
            }
            // Emptying the selection leaves selection mode and hides the counter header again.
            if (selectedItems.size() == 0) {
                selectionMode = false;
                selectionHeader.setVisibility(View.INVISIBLE);
            }
            selectedCountText.setText(String.format("%01d", selectedItems.size()));
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onItemLongClick(int pos, View rootView) {
        try {
            // A long press toggles both the box and the item's membership in selectedItems, each
            // on its own, so both change whichever state the box had.
            selectionMode = selectedItems.size() > 0;
            selectionHeader.setVisibility(View.VISIBLE);

            final FileItem clickedItem = items.get(pos);
            CheckBox cb = rootView.findViewWithTag("FMItemCB" + pos);
            if (!cb.isChecked()) { // if it was unchecked
                cb.setChecked(true);
                if (!selectedItems.contains(clickedItem)) {
                    selectedItems.add(clickedItem);
                } else {
                    selectedItems.remove(clickedItem);
                }
            } else {
                cb.setChecked(false);
                if (!selectedItems.contains(clickedItem)) {
                    selectedItems.add(clickedItem);
                } else {
                    selectedItems.remove(clickedItem);
                }
            }
            if (selectedItems.size() == 0) {
                selectionMode = false;
                selectionHeader.setVisibility(View.INVISIBLE);
            }
            selectedCountText.setText(String.format("%01d", selectedItems.size()));
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }
    }

    // recyclerview checkbox listener
    @Override
    public void onItemCheck(int pos, View rootView) {
        try {
            selectionMode = selectedItems.size() > 0;
            selectionHeader.setVisibility(View.VISIBLE);

            final FileItem clickedItem = items.get(pos);
            // The checkbox has already changed state on screen, so only the selection list is
            // toggled here.
            if (!selectedItems.contains(clickedItem)) {
                selectedItems.add(clickedItem);
            } else {
                selectedItems.remove(clickedItem);
            }
            if (selectedItems.size() == 0) {
                selectionMode = false;
                selectionHeader.setVisibility(View.INVISIBLE);
            }
            selectedCountText.setText(String.format("%01d", selectedItems.size()));
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
        }
    }

    public final void loadPreferences() {
        // getActivity is used here, so this must run while the fragment is attached.
        this.prefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // Defaults: tutorial on, hidden files off, sort "Name_Ascending", folder order
        // "Ascending", thumbnails on.
        safTutorialPending = prefs.getBoolean("SAF_Tutorial_Dialog", true);
        showHiddenFiles = prefs.getBoolean("Show_Hid_Files", false);
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        showThumbnails = prefs.getBoolean("Show_File_Thumbnail", true);
    }

    public final void showSafTutorial() {
        Dialog dialog = new Dialog(context);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_file_manager_saf_tutorial);

        CheckBox ch_saf_tutorial = dialog.findViewById(R.id.cb_file_manager_saf_tut);
        ch_saf_tutorial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change to the checkbox, ticking or unticking, turns the tutorial off for
                // good.
                safTutorialPending = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SAF_Tutorial_Dialog", false);
                editor.apply();
            }
        });

        Button btnSafOk = dialog.findViewById(R.id.btn_file_manager_saf_tut_ok);
        btnSafOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Launches the same tree request as elsewhere; cancelling the tutorial instead
                // just closes it without asking for a tree.
                startActivityForResult(intent, 42);
            }
        });
        Button btnSafCancel = dialog.findViewById(R.id.btn_file_manager_saf_tut_cancel);
        btnSafCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Root names get a leading '/' only; other paths also have every ':' turned into '/', so
     * "abc:x/y" becomes "/abc/x/y".
     */
    public final String formatPath(String path, boolean rootNode) {
        if (rootNode) {
            return "/" + path;
        } else {
            return "/" + path.replace(":", "/");
        }
    }
}
