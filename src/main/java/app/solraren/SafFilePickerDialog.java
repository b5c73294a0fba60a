/*
 * Lets the user pick one file from storage folders granted through the Android Storage Access
 * Framework, and hands the choice to the hosting Activity. loadRoots lists the tree URIs saved
 * under "Storage_Devices"; tapping one calls onRootItemClick, which calls openFolder to query the
 * provider for that folder's children and show them filtered and sorted. When no tree is saved,
 * the dialog shows a tutorial or starts the system tree picker, and onActivityResult stores the
 * picked tree and calls loadRoots again. The buttons all branch on the shared fields atRoot,
 * currentDocument and rootDocument, which loadRoots and openFolder keep up to date. OK passes a
 * selected non-directory entry to FilePickListener.onFilePicked.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelpers;
import app.filemanager.adapter.FileManagerAdapter;
import app.filemanager.adapter.RootItemAdapter;
import app.model.FileItem;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.TelriBex.FileOpsPro.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as its own listener for root-item clicks, file-item events and sort results, so the
 * adapters and SorterDialog call straight back into this fragment.
 */
public class SafFilePickerDialog extends DialogFragment implements RootItemAdapter.OnRootItemClickListener, FileManagerAdapter.ItemListener, SorterDialog.SortListener {

    /**
     * Set in onAttach and used for the content resolver, preferences and toasts, so no method
     * below works before attachment.
     */
    public Context context;

    // Views
    public TextView headerText;
    /**
     * Shows the current location as a '/'-separated path built by formatPath, or "/" at the root
     * list.
     */
    public TextView pathText;
    public ImageButton sortButton;
    public RecyclerView recyclerView;

    // Adapters & data
    public FileManagerAdapter fileAdapter;
    /**
     * Both listener fields are set to this in onViewCreated and passed into each new adapter, so
     * they are null until the view exists.
     */
    public RootItemAdapter storageAdapter;
    public RootItemAdapter.OnRootItemClickListener rootClickListener;
    public FileManagerAdapter.ItemListener itemClickListener;
    /**
     * The visible list: storage trees while atRoot, otherwise the current folder's children after
     * hidden filtering and sorting. The adapters and SorterDialog get this same list object, and
     * onRootItemClick indexes into it by position.
     */
    public ArrayList<FileItem> entries = new ArrayList<>();
    /**
     * Every child returned by the query, hidden ones included, in cursor order; openFolder pairs
     * it index by index with listFiles.
     */
    public ArrayList<FileItem> allEntries = new ArrayList<>();
    /**
     * Only ever cleared in this class, by the up button.
     */
    public ArrayList<FileItem> history = new ArrayList<>();

    // Column projection for query
    public static final String[] QUERY_COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_ICON
    };

    // State
    public boolean showTutorial, showHidden, showThumbnails;
    /**
     * Comparator keys read from preferences; openFolder sorts by sortBy first and folderOrder
     * second.
     */
    public String sortBy = "", folderOrder = "";
    public SharedPreferences prefs;
    /**
     * The storage tree opened from the root list. It is compared by identity with currentDocument
     * to tell when the user is at the top of a tree.
     */
    public FileItem rootDocument = null;
    public FileItem currentDocument = null;
    /**
     * When true, the up button reopens currentDocument instead of going to its parent; every
     * method here resets it to false.
     */
    public boolean navigatingUp = false;
    /**
     * True while the storage list is shown. In that state OK refuses to select, and the sort
     * button adds a storage tree instead of sorting.
     */
    public boolean atRoot = true;
    /** Set by a cancelled tree picker, so that the resume right after it does not start the picker again. */
    public boolean treePickerCancelled = false;
    /**
     * The hosting Activity, cast in onAttach; it stays null when the host does not implement
     * FilePickListener.
     */
    public FilePickListener callbacks;
    /**
     * Passed unchanged to onFilePicked together with selectedEntry, and reset to empty by
     * clearSelection.
     */
    public String selectedPath = "";
    public FileItem selectedEntry = null;
    /**
     * Replaced with the adapter's own list on each openFolder, so checkOnly acts on the rows
     * currently shown.
     */
    public ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Drops the selection and the checkbox references but does not uncheck any box; the next
     * openFolder supplies a fresh list.
     */
    public static void clearSelection(SafFilePickerDialog dialog) {
        dialog.selectedEntry = null;
        dialog.selectedPath = "";
        dialog.checkBoxes.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the window gets content, which is why this
        // runs first in onCreateView.
        Objects.requireNonNull(Objects.requireNonNull(getDialog().getWindow())).requestFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog; only Cancel, OK or the up button
        // at the root do.
        setCancelable(false);

        View v = inflater.inflate(R.layout.dialog_context_file_picker, container, false);

        // Loads the flags and sort keys before any listener can read them; it throws if the
        // fragment has no Activity.
        loadPreferences();

        // Initialize header and path TextViews
        headerText = v.findViewById(R.id.txt_picker_header_storage_sort);
        pathText = v.findViewById(R.id.txt_parent_path);
        TextView selectLabel = v.findViewById(R.id.txt_parent_path_select);
        selectLabel.setText("Select a file");

        // Back / parent navigation button
        ImageButton upButton = v.findViewById(R.id.img_btn_parent_folder);
        // The checks run in order. For example, from child C of root R, C.parent is R, so
        // openFolder(R) runs. At R the parent is null (root items are built without one) and R ==
        // rootDocument, so loadRoots shows the storage list. loadRoots sets atRoot, so the next
        // press dismisses the dialog.
        upButton.setOnClickListener(view -> {
            try {
                if (navigatingUp) {
                    navigatingUp = false;
                    history.clear();
                    openFolder(currentDocument);
                } else if (atRoot) {
                    dismiss();
                } else if (currentDocument.parent != null) {
                    navigatingUp = false;
                    history.clear();
                    openFolder(currentDocument.parent);
                } else if (currentDocument == rootDocument) {
                    navigatingUp = false;
                    history.clear();
                    loadRoots();
                    // Cleared after loadRoots, which does not read it, so the next root tap sets
                    // it afresh.
                    rootDocument = null;
                } else if (rootDocument == null) {
                    navigatingUp = false;
                    history.clear();
                    dismiss();
                }
            } catch (Exception e) {
                AppHelpers.showErrorToast(e, context, Toast.LENGTH_LONG);
            }
        });

        // OK (select) and Cancel buttons
        Button okButton = v.findViewById(R.id.btnOk);
        // Both non-root branches behave the same. With a selection, the entry is reported only if
        // it is not a directory, and then the selection is cleared and the dialog closes. With a
        // directory selected, the dialog closes without calling back.
        okButton.setOnClickListener(view -> {
            try {
                if (atRoot) {
                    clearSelection(this);
                    Toast.makeText(getActivity(), "Can't select a file at this location.", Toast.LENGTH_SHORT).show();
                } else if (currentDocument != rootDocument) {
                    if (selectedEntry != null) {
                        if (!selectedEntry.isDirectory()) {
                            callbacks.onFilePicked(selectedEntry, selectedPath);
                        }
                        clearSelection(this);
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), "No file was selected", Toast.LENGTH_SHORT).show();
                    }
                } else if (selectedEntry != null) {
                    if (!selectedEntry.isDirectory()) {
                        callbacks.onFilePicked(selectedEntry, selectedPath);
                    }
                    clearSelection(this);
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "No file was selected", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AppHelpers.showErrorToast(e, context, Toast.LENGTH_LONG);
            }
        });

        Button cancelButton = v.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> dismiss());

        // Setup RecyclerView
        recyclerView = v.findViewById(R.id.listView1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Sort / storage connect button
        sortButton = v.findViewById(R.id.img_btn_sorter_or_storage);
        // Inside a folder this opens the sorter, which reports back to onSorted through the target
        // fragment. At the root list it adds a new storage tree, going through the tutorial first
        // while that is enabled.
        sortButton.setOnClickListener(view -> {
            if (!atRoot) {
                try {
                    SorterDialog sortDialog = new SorterDialog(entries, 2);
                    sortDialog.setTargetFragment(SafFilePickerDialog.this, 103);
                    sortDialog.show(getFragmentManager(), "DocSingleFilePickerDialog");
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            } else if (showTutorial) {
                showTutorialDialog();
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Request code 42 is not checked in onActivityResult; any OK result counts as a
                // picked tree.
                startActivityForResult(intent, 42);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the storage list, which also returns a dialog that was inside a
        // folder to the root list. The flag is reset right after, so it skips only one resume.
        if (!treePickerCancelled) {
            loadRoots();
        }
        treePickerCancelled = false;
    }

    /**
     * The items argument is not read. The adapter is refreshed over entries, and the sort keys are
     * read again so that the next openFolder sorts the same way as the sorter chose.
     */
    @Override
    public void onSorted(ArrayList<FileItem> items) {
        fileAdapter.notifyDataSetChanged();

        loadPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        editor.apply();
    }

    @Override
    public void onRootItemClick(int position, View view) {
        // At the root list, entries is the same list the storageAdapter shows, so the position
        // maps straight to the tapped tree.
        FileItem document = entries.get(position);
        // Set before openFolder, so that openFolder's identity check shows the tree's display name
        // as the path.
        rootDocument = document;
        pathText.setText(formatPath(document.documentFile.getName(), true));
        openFolder(document);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The tag argument is ignored; the fragment is always added under
        // "DocSingleFilePickerDialog" through a plain commit.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, "DocSingleFilePickerDialog");
        transaction.commit();
    }

    /**
     * Rebuilds the list for one folder: it resets the header and lists, queries the provider for
     * the children, pairs each with a DocumentFile, filters hidden entries, sorts, and installs a
     * new adapter.
     */
    public final void openFolder(FileItem folder) {
        navigatingUp = false;
        atRoot = false;
        sortButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        headerText.setText("Sort");
        entries.clear();
        allEntries.clear();
        currentDocument = folder;
        Uri folderUri = folder.uri;

        // The tree root shows its display name. Deeper folders show the provider's document id,
        // turned into a path by formatPath.
        if (rootDocument == folder) {
            pathText.setText(formatPath(folder.documentFile.getName(), true));
        } else {
            pathText.setText(formatPath(folder.documentId, false));
        }

        ContentResolver resolver = context.getContentResolver();
        // Fall back to the tree's document id when the URI carries no document id
        Uri queryUri;
        // getDocumentId throws for a bare tree URI, as stored for root items, so the catch falls
        // back to the tree's document id. Children carry document URIs built below and take the
        // first path.
        try {
            queryUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getDocumentId(folderUri));
        } catch (Exception e) {
            queryUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri));
        }
        Cursor cursor = null;
        try {
            // Cursor columns follow QUERY_COLUMNS order, so index 0 is the id, 1 the MIME type, 2
            // the name, 3 the modified time and 5 the size. The flags at index 4 are read and
            // discarded, and the icon is never read.
            cursor = resolver.query(queryUri, QUERY_COLUMNS, null, null, null);
            // A null cursor throws here; the catch shows a toast and the folder appears empty.
            while (Objects.requireNonNull(cursor).moveToNext()) {
                String docId = cursor.getString(0);
                String mimeType = cursor.getString(1);
                String name = cursor.getString(2);
                String lastModified = cursor.getString(3);
                cursor.getString(4);
                String size = cursor.getString(5);
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, docId);
                // Each child gets currentDocument as its parent, which is the link the up button
                // follows.
                FileItem docFile = new FileItem(docId, mimeType, name, size, lastModified, docUri, currentDocument, null);
                allEntries.add(docFile);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The i-th query row gets the i-th DocumentFile from listFiles, so this relies on both
        // listings returning the same children in the same order.
        DocumentFile[] list = currentDocument.documentFile.listFiles();
        Iterator<FileItem> iter_doc = allEntries.iterator();
        int docIndex = 0;
        while (iter_doc.hasNext()) {
            FileItem docFile = iter_doc.next();
            docFile.documentFile = list[docIndex];
            docIndex++;
        }
        for (FileItem docFile : allEntries) {
            // Hidden entries stay in allEntries and are left out of the visible list unless the
            // preference to show them is on.
            if (showHidden || !docFile.isHidden()) {
                entries.add(docFile);
            }
        }

        // Collections.sort is stable, so the second sort by folder order keeps the name or key
        // order inside each group.
        Collections.sort(entries, new SorterDialog.SortKeyComparator(this.sortBy));
        Collections.sort(entries, new SorterDialog.FolderFirstComparator(this.folderOrder));

        // A new adapter is built on every open, and its checkbox list becomes checkBoxes so that
        // single-selection works on the new rows.
        fileAdapter = new FileManagerAdapter(this.context, this.entries, this.itemClickListener, true, showThumbnails);
        checkBoxes = fileAdapter.checkBoxes;
        recyclerView.setAdapter(fileAdapter);
    }

    /**
     * Shows the saved storage trees. If none are saved, it starts adding one (via the tutorial or
     * the system tree picker) and returns before any adapter is set.
     */
    public final void loadRoots() {
        Set<String> savedTreeUris;
        try {
            navigatingUp = false;
            atRoot = true;
            sortButton.setBackgroundResource(R.drawable.ic_storage_24dp);
            headerText.setText("Storage");
            entries.clear();
            pathText.setText("/");

            // Preferences are read again here, so a tree saved by onActivityResult shows up at
            // once.
            prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            savedTreeUris = prefs.getStringSet("Storage_Devices", null);

            if (savedTreeUris == null) {
                if (showTutorial) {
                    showTutorialDialog();
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }
                return;
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Iterator<String> iter_treeUris = savedTreeUris.iterator();
            while (iter_treeUris.hasNext()) {
                FileItem diskItem;
                String treeUri = iter_treeUris.next();
                Uri treeUriParsed = Uri.parse(treeUri);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUriParsed);
                long diskSize = 0;
                long freeSpace = 0;
                long blockSize = 0;
                // Only trees whose URI ends with an encoded ':' get space figures. Other trees
                // keep whatever size and lastModified the constructor gives them.
                if (treeUri.endsWith("%3A")) {
                    String treeDocId = DocumentsContract.getTreeDocumentId(treeUriParsed);
                    Uri rootDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUriParsed, treeDocId);
                    ParcelFileDescriptor pfd = null;
                    try {
                        pfd = context.getContentResolver().openFileDescriptor(rootDocUri, "r");
                        FileDescriptor fd = pfd.getFileDescriptor();
                        // fstatvfs gives the total block count, the blocks available to the app
                        // and the block size. If opening or the stat fails, all three stay 0.
                        StructStatVfs stats = Os.fstatvfs(fd);
                        diskSize = stats.f_blocks;
                        freeSpace = stats.f_bavail;
                        blockSize = stats.f_bsize;
                    } catch (FileNotFoundException | ErrnoException e) {
                        Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        if (pfd != null) {
                            pfd.close();
                        }
                    }
                    diskItem = new FileItem(null, null, null, null, null, Uri.parse(treeUri), null, documentFile);
                    // lastModified holds total bytes and size holds used bytes. For example,
                    // 1,000,000 blocks of 4096 bytes with 250,000 available give 4,096,000,000
                    // total and 3,072,000,000 used.
                    diskItem.lastModified = diskSize * blockSize;
                    diskItem.size = diskItem.lastModified - (freeSpace * blockSize);
                } else {
                    diskItem = new FileItem(null, null, null, null, null, Uri.parse(treeUri), null, documentFile);
                }
                entries.add(diskItem);
            }
            // Sorts by name ignoring case under the default locale; the stable sort that follows
            // then regroups the entries without losing this order.
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    FileItem file1 = (FileItem) obj1;
                    FileItem file2 = (FileItem) obj2;
                    return file1.documentFile.getName().toLowerCase(Locale.getDefault())
                            .compareTo(file2.documentFile.getName().toLowerCase(Locale.getDefault()));
                }
            });
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    FileItem file1 = (FileItem) obj1;
                    FileItem file2 = (FileItem) obj2;

                    // The score is 0 when both URIs agree on the encoded ':' ending. Otherwise it
                    // is -1 when only file1 has the ending and 1 when only file2 has it, so those
                    // trees come first.
                    int score = 0;
                    boolean file1EndsWithA = file1.uri.toString().endsWith("%3A");
                    boolean file2EndsWithA = file2.uri.toString().endsWith("%3A");
                    score += file1EndsWithA ? 0 : 1;
                    score -= file2EndsWithA ? 0 : 1;
                    return score;
                }
            });
            // The adapter shares entries with onRootItemClick, which keeps tap positions and list
            // indices in step.
            storageAdapter = new RootItemAdapter(context, entries, rootClickListener, true);
            recyclerView.setAdapter(storageAdapter);
        } catch (Exception e) {
            try {
                Toast.makeText(context, "Invalid root path detected, " +
                        "Please revert back to default settings and re-launch Manager to select a root point again.", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(context, "Failed query: " + e2.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the tree-picker result. requestCode is not checked, so any RESULT_OK result is
     * treated as a picked tree. The permission is taken as persistable so the tree stays usable
     * after a restart, and its URI is added to "Storage_Devices" for loadRoots. Any other result
     * is a cancel, which only keeps the resume that follows from starting the picker again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            context.grantUriPermission(context.getPackageName(), treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> savedTreeUris = prefs.getStringSet("Storage_Devices", null);
            if (savedTreeUris == null) {
                HashSet<String> set = new HashSet<>();
                set.add(treeUri.toString());
                editor.putStringSet("Storage_Devices", set);
            } else {
                // A fresh copy is written because a set returned by getStringSet should not be
                // edited in place. Adding a tree that is already saved leaves the set unchanged.
                HashSet<String> set = new HashSet<>(savedTreeUris);
                set.add(treeUri.toString());
                editor.remove("Storage_Devices");
                editor.putStringSet("Storage_Devices", set);
            }

            editor.apply();
            // Rebuilds the storage list so that the newly granted tree appears right away.
            loadRoots();
        } else {
            treePickerCancelled = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // A host that does not implement FilePickListener gets only a toast here; the dialog
            // still opens, but picking cannot report back.
            callbacks = (FilePickListener) context;
        } catch (ClassCastException e) {
            Toast.makeText(getContext(), "onAttach: ClassCastException : " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set here so that both listeners exist before onResume builds the first adapter.
        this.rootClickListener = this;
        this.itemClickListener = this;
    }

    public final void loadPreferences() {
        // Throws if getActivity() is null. The reads below fall back to the given defaults when a key is
        // unset.
        Objects.requireNonNull(getActivity());
        prefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        showTutorial = prefs.getBoolean("SAF_Tutorial_Dialog", true);
        showHidden = prefs.getBoolean("Show_Hid_Files", false);
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order", "Ascending");
        showThumbnails = prefs.getBoolean("Show_File_Thumbnail", false);
    }

    /**
     * Gives the rows radio-button behaviour: the given box is checked and every other box in the
     * list is unchecked, compared by reference.
     */
    public final void checkOnly(ArrayList<CheckBox> cbList, CheckBox cbSelected) {
        try {
            for (CheckBox cb : cbList) {
                if (cb != cbSelected) {
                    cb.setChecked(false);
                } else {
                    cb.setChecked(true);
                }
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_LONG);
        }
    }

    /**
     * Explains the tree picker before starting it. OK launches the picker; Cancel only closes the
     * dialog, so nothing is added.
     */
    public final void showTutorialDialog() {
        Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_file_manager_saf_tutorial);

        CheckBox dontShow = dialog.findViewById(R.id.cb_file_manager_saf_tut);
        // isChecked is ignored, so any change to the box, even unchecking it, turns the tutorial
        // off for good. This uses the prefs already set by loadPreferences or loadRoots.
        dontShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showTutorial = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("SAF_Tutorial_Dialog", false);
            editor.apply();
        });

        Button ok = dialog.findViewById(R.id.btn_file_manager_saf_tut_ok);
        ok.setOnClickListener(view -> {
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        });

        Button cancel = dialog.findViewById(R.id.btn_file_manager_saf_tut_cancel);
        cancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * For a root node the text is only prefixed with '/'. Otherwise every ':' becomes '/', so
     * "a:b/c" gives "/a/b/c".
     */
    public final String formatPath(String text, boolean rootNode) {
        String path;
        if (rootNode) {
            path = "/" + text;
        } else {
            path = "/" + text.replace(":", "/");
        }
        return path;
    }

    /**
     * Callback interface to communicate the selected file back to the calling Activity.
     */
    public interface FilePickListener {
        /**
         * Called when a file has been selected.
         *
         * @param selectedFile The selected FileItem.
         * @param filePath     The path passed along with the selection.
         */
        void onFilePicked(FileItem selectedFile, String filePath);
    }
}
