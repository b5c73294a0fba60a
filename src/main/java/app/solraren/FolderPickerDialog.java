/*
 * Lets the user browse folders inside document trees granted through the Storage Access Framework
 * and hand one back to an OnFolderSelectedListener. Granted tree URIs are kept as a string set in
 * shared preferences: loadStorageRoots lists them, onRootItemClick opens one, and loadFolder
 * queries a folder's children through the ContentResolver and shows only its subfolders.
 * allFileInfo is shared by both views and holds either the roots or the subfolders, depending on
 * atStorageRoot. currentFolder and activeFolderFile record the root that was opened and the folder
 * now shown. Adding a root goes through the system tree picker and onActivityResult, which keeps
 * the grant and reloads the roots.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;

import com.TelriBex.FileOpsPro.R;

import app.filemanager.adapter.FileListAdapter;
import app.filemanager.adapter.RootItemAdapter;
import app.model.FileItem;
import app.util.AppHelpers;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as its own listener for file rows, root rows and sort results; onCreate copies this into
 * the listener fields that each new adapter receives.
 */
public class FolderPickerDialog extends DialogFragment implements FileListAdapter.FileListListener, SorterDialog.SortListener, RootItemAdapter.OnRootItemClickListener  {

    public ImageButton SorterButton;
    /**
     * Folder that OK reports when set; otherwise OK falls back to the folder on screen. Every
     * navigation step clears it.
     */
    public FileItem SelectedFolder = null;
    /**
     * After each loadFolder this is the adapter's own checkBoxes list, not a copy; OK clears it
     * after reporting.
     */
    public ArrayList<CheckBox> CheckedItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView PathTextView, HeaderStorageOrSort;
    public OnFolderSelectedListener FolderListener;
    /**
     * allDirInfo takes every child row the query returns, files included; allFileInfo is the list
     * on screen, either the storage roots or the visible subfolders of the open folder.
     */
    public ArrayList<FileItem> allDirInfo = new ArrayList<>(), allFileInfo = new ArrayList<>();
    /**
     * atStorageRoot decides what the sorter button, OK and the parent button do: it is true while
     * the roots list is shown and false once loadFolder runs.
     */
    public boolean ReloadFolder = false, atStorageRoot = true, dirSelection = false;
    public boolean showSafTutorial;
    /** Set by a cancelled tree picker, so that the resume right after it does not start the picker again. */
    public boolean treePickerCancelled = false;
    public SharedPreferences prefs;
    public String sortBy = "", folderOrder = "", selectedFolderPath = "";
    /**
     * currentFolder is the root last opened from the roots list and activeFolderFile is the folder
     * now listed; they are the same object only while that root itself is shown, which the path
     * label, OK and the parent button test by reference.
     */
    public FileItem currentFolder = null, activeFolderFile = null;
    public Button okButt, cancelButt;
    public FileListAdapter filesAdapter;
    public RootItemAdapter rootAdapter;
    public RootItemAdapter.OnRootItemClickListener rootItemListener;
    public FileListAdapter.FileListListener fileListener;
    public Context context;

    /**
     * loadFolder reads these columns by position 0 to 5, so this order must match those reads; the
     * icon column is requested but not read.
     */
    public static final String[] DOCUMENT_PROJECTION = new String[]
            {
                    "document_id",
                    "mime_type",
                    "_display_name",
                    "last_modified",
                    "flags",
                    "_size",
                    "icon"
            };
    public boolean showHiddenFiles = false;
    /**
     * Chooses where onAttach finds the listener: 1 for the host context, 2 for the target
     * fragment.
     */
    public int contextType = 0;

    /**
     * Needed when the framework re-creates the fragment; create instances with newInstance so that
     * the arguments bundle read in onAttach exists.
     */
    public FolderPickerDialog(){

    }

    /**
     * Receives the chosen folder and a label: the root's display name when a root is picked as it
     * is, or a slash path that buildPathLabel builds from a subfolder's document id.
     */
    public interface OnFolderSelectedListener{
        void onFolderSelected(FileItem Folder, String folderPath);
    }

    @Override
    public void onAttach(Context target){
        super.onAttach(target);
        context = target;

        // contextType 1 uses the attached context as the listener and 2 uses getTargetFragment(). Any other value,
        // or a failed cast (which only shows a toast), leaves FolderListener null.
        contextType = getArguments().getInt("contextType");
        try{
            switch(contextType){
                case 1: FolderListener = (OnFolderSelectedListener) target;
                            break;
                case 2: FolderListener = (OnFolderSelectedListener) getTargetFragment();
                            break;
            }
        } catch(ClassCastException e){
            Toast.makeText(getContext(), "onAttach: ClassCastException : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // Remove the default background
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps no longer close the dialog, so only Cancel, OK or the
        // parent button close it.
        setCancelable(false);
        View v = inflater.inflate(R.layout.dialog_context_file_picker, container, false);

        TextView Path_Title = v.findViewById(R.id.txt_parent_path_select);
        Path_Title.setText("Select a folder");
        // The sort keys and the hidden-file switch are read once per view creation, and every
        // later loadFolder uses them.
        prefs = context.getSharedPreferences("sharedPrefs",Context.MODE_PRIVATE);
        sortBy = prefs.getString("Sort_By_Order","Name_Ascending");
        folderOrder = prefs.getString("File_Folder_Order","Ascending");
        showSafTutorial = prefs.getBoolean("SAF_Tutorial_Dialog",true);
        showHiddenFiles = prefs.getBoolean("Show_Hid_Files",false);
        PathTextView = v.findViewById(R.id.txt_parent_path);
        HeaderStorageOrSort = v.findViewById(R.id.txt_picker_header_storage_sort);

        ImageButton ParentButton = v.findViewById(R.id.img_btn_parent_folder);
        ParentButton.setBackgroundResource(R.drawable.ic_arrow_upward_24dp);
        // Goes up one level: a subfolder loads its parent, the root itself returns to the roots
        // list, and on the roots list the dialog closes. Each move clears SelectedFolder so that
        // an earlier pick is not reported from another folder. Any exception ends in an error
        // toast.
        ParentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(!ReloadFolder) {
                        if(!atStorageRoot){
                            // Children built by loadFolder carry their folder as parent, while
                            // root items are built with a null parent and so take the else branch.
                            if (activeFolderFile.parent != null)
                            {
                                ReloadFolder = false;
                                SelectedFolder = null;
                                loadFolder(activeFolderFile.parent);
                            }
                            else
                            {
                                // Back to the roots list; currentFolder is cleared afterwards so
                                // that no root counts as open.
                                if(activeFolderFile == currentFolder)
                                {
                                    ReloadFolder = false;
                                    SelectedFolder = null;
                                    loadStorageRoots();
                                    currentFolder = null;
                                }
                                else
                                {
                                    if(currentFolder == null)
                                    {
                                        ReloadFolder = false;
                                        SelectedFolder = null;
                                        dismiss();
                                    }
                                    else
                                    {
                                        if(activeFolderFile == null)
                                        {
                                            ReloadFolder = false;
                                            SelectedFolder = null;
                                            dismiss();
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            dismiss();
                        }
                    }
                    else {
                        ReloadFolder = false;
                        SelectedFolder = null;
                        loadFolder(activeFolderFile);
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });

        okButt = v.findViewById(R.id.btnOk);
        okButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // No folder can be picked from the roots list, so pending selection state is
                    // cleared and the dialog stays open.
                    if(atStorageRoot) {
                        dirSelection = false;
                        SelectedFolder = null;
                        selectedFolderPath = "";
                        CheckedItems.clear();
                        Toast.makeText(getActivity(), "Can't select folder at this location.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // On the opened root itself: report SelectedFolder if a selection was
                        // made, otherwise report the root with its display name as the label.
                        if(activeFolderFile == currentFolder)
                        {
                            if(dirSelection)
                            {
                                FolderListener.onFolderSelected(SelectedFolder, selectedFolderPath);
                            }
                            else
                            {
                                SelectedFolder = activeFolderFile;
                                selectedFolderPath = SelectedFolder.documentFile.getName();
                                FolderListener.onFolderSelected(SelectedFolder, selectedFolderPath);
                            }
                            // Selection state is reset before closing in both branches.
                            dirSelection = false;
                            SelectedFolder = null;
                            selectedFolderPath = "";
                            CheckedItems.clear();
                            dismiss();
                        }
                        else
                        {
                            // Inside a subfolder: report SelectedFolder if it is set, otherwise
                            // the shown folder labelled from its document id, so
                            // primary:Music/Live becomes /primary/Music/Live.
                            if(activeFolderFile.isDirectory())
                            {
                                if(SelectedFolder != null)
                                {
                                    FolderListener.onFolderSelected(SelectedFolder, selectedFolderPath);
                                }
                                else
                                {
                                    SelectedFolder = activeFolderFile;
                                    selectedFolderPath = buildPathLabel(activeFolderFile.documentId,false);
                                    FolderListener.onFolderSelected(SelectedFolder, selectedFolderPath);
                                }
                                dirSelection = false;
                                SelectedFolder = null;
                                selectedFolderPath = "";
                                CheckedItems.clear();
                                dismiss();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });

        cancelButt = v.findViewById(R.id.btnCancel);
        cancelButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = v.findViewById(R.id.listView1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SorterButton = v.findViewById(R.id.img_btn_sorter_or_storage);
        // One button both sorts inside a folder and adds a storage root on the roots list;
        // atStorageRoot decides which, and loadFolder and loadStorageRoots swap its icon and
        // header text.
        SorterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(!atStorageRoot){
                        // SorterDialog receives allFileInfo itself and reports back to onSorted
                        // through the target fragment with request code 103.
                        SorterDialog sortMethod = new SorterDialog(allFileInfo, 2);
                        sortMethod.setTargetFragment(FolderPickerDialog.this, 103);
                        sortMethod.show(getFragmentManager(), "DocFileSorterDialog");
                    }
                    else
                    {
                        if (showSafTutorial)
                        {
                            showSafTutorial();
                        }
                        else
                        {
                            // Request code 42 starts the tree picker; onActivityResult handles the
                            // result without checking the code.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            FolderPickerDialog.this.startActivityForResult(intent, 42);
                        }
                    }
                } catch(Exception e){
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_LONG);
                }
            }
        });
        return v;
    }

    @Override
    public void onSorted(ArrayList<FileItem> list)
    {
        // Only refreshes the adapter, which still holds allFileInfo; the list argument is not
        // used.
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The adapters built later receive these fields, so they must be set before the first load
        // in onResume.
        rootItemListener = this;
        fileListener = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Roots are rebuilt on every resume, so the dialog opens on the roots list and returns to
        // it after the tree picker comes back with a folder.
        if (!treePickerCancelled)
            loadStorageRoots();
        treePickerCancelled = false;
    }

    /**
     * Stores contextType in the arguments so that it survives re-creation; onAttach reads it from
     * there.
     */
    public static FolderPickerDialog newInstance(int contextType) {
        FolderPickerDialog FPD = new FolderPickerDialog();
        Bundle args = new Bundle();
        args.putInt("contextType", contextType);
        FPD.setArguments(args);
        return FPD;
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // The tag argument is ignored and the fixed tag DocFolderPickerDialog is used instead; the
        // transaction is committed and runs later.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, "DocFolderPickerDialog");
        ft.commit();
    }

    /**
     * Lists the subfolders of file. It queries the children, attaches their DocumentFile objects,
     * keeps the directories (hidden ones only when showHiddenFiles is set), sorts them and
     * installs a fresh FileListAdapter. It also switches the header and button to sort mode and
     * sets the path label.
     */
    public void loadFolder(FileItem file) {
        ReloadFolder = false;
        atStorageRoot = false;
        SorterButton.setBackgroundResource(R.drawable.ic_sort_24dp);
        HeaderStorageOrSort.setText("Sort");
        allDirInfo.clear();
        allFileInfo.clear();
        activeFolderFile = file;
        Uri itemUri = activeFolderFile.uri;

        // onRootItemClick sets currentFolder before calling here. That is how a root is told apart
        // from a subfolder for the path label.
        if(currentFolder == activeFolderFile)
        {
            PathTextView.setText(buildPathLabel(activeFolderFile.documentFile.getName(),true));
        }
        else
        {
            PathTextView.setText(buildPathLabel(activeFolderFile.documentId,false));
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri;
        // A root item holds a bare tree URI with no document part, for which getDocumentId throws,
        // so the tree's own document id is used instead; children built with
        // buildDocumentUriUsingTree take the first path.
        try{
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(itemUri, DocumentsContract.getDocumentId(itemUri));
        } catch(Exception e){
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(itemUri, DocumentsContract.getTreeDocumentId(itemUri));
        }

        Cursor docCursor = null;
        try {
            docCursor = contentResolver.query(childrenUri, DOCUMENT_PROJECTION, null, null, null);
            // A null cursor throws at requireNonNull and ends in the same toast; rows read before
            // a failure stay in allDirInfo.
            while (Objects.requireNonNull(docCursor).moveToNext()) {
                String docId = docCursor.getString(0);
                String _mime = docCursor.getString(1);
                String _name = docCursor.getString(2);
                String _lastModified = docCursor.getString(3);
                String _flag = docCursor.getString(4);
                String _size = docCursor.getString(5);
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(itemUri, docId);
                FileItem file1 = new FileItem(docId, _mime, _name, _size, _lastModified, docUri, activeFolderFile, null);
                allDirInfo.add(file1);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (docCursor != null) {
                docCursor.close();
            }
        }
        // listFiles lists the same folder a second time, and the loop below pairs its results with
        // the queried rows.
        DocumentFile[] docList = activeFolderFile.documentFile.listFiles();
        // Attach the listed document files to the queried items by position
        int index = 0;
        // docList needs at least as many entries as allDirInfo, or the index runs past its end.
        for(FileItem file1 : allDirInfo)
        {
            file1.documentFile = docList[index];
            index++;
        }
        // Only directories reach the screen; files stay in allDirInfo alone.
        for (FileItem item : allDirInfo) {
            if(!item.isDirectory())
                continue;
            if (!showHiddenFiles) {
                if (!item.isHidden()) {
                    allFileInfo.add(item);
                }
            } else {
                allFileInfo.add(item);
            }
        }

        // Collections.sort is stable, so the second sort sets the final order and the name or key
        // order survives among items that the folder comparator ties.
        Collections.sort(allFileInfo, new SorterDialog.SortKeyComparator(sortBy));
        Collections.sort(allFileInfo, new SorterDialog.FolderFirstComparator(folderOrder));

        filesAdapter = new FileListAdapter(context, allFileInfo, fileListener, true, true);

        CheckedItems = filesAdapter.checkBoxes;
        recyclerView.setAdapter(filesAdapter);
    }

    /**
     * Shows the saved storage roots or, with none saved, starts the tutorial or the tree picker.
     * Each saved tree URI becomes a root item with a null parent, and whole-volume trees also get
     * their space figures.
     */
    public final void loadStorageRoots()
    {
        ReloadFolder = false;
        atStorageRoot = true;
        SorterButton.setBackgroundResource(R.drawable.ic_storage_24dp);
        HeaderStorageOrSort.setText("Storage");
        allFileInfo.clear();
        PathTextView.setText("/");
        Set<String> storageSetPaths = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getStringSet("Storage_Devices",null);

        if(storageSetPaths == null) // No storage devices yet.
        {
            if (showSafTutorial)
            {
                showSafTutorial();
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
            }
        }
        else
        {
            try
            {
                for(String s : storageSetPaths)
                {
                    Uri itemUri = Uri.parse(s);
                    DocumentFile tempFile = DocumentFile.fromTreeUri(context, itemUri);
                    FileItem storageRoot;
                    // A tree URI ending in %3A, an encoded colon, has a document id that ends at
                    // the volume name, such as primary:, so it covers a whole volume and its space
                    // is measured.
                    if (s.endsWith("%3A"))
                    {
                        final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(s),
                                DocumentsContract.getTreeDocumentId(Uri.parse(s)));
                        long usedSpace = 0, totalSpace = 0;
                        try (ParcelFileDescriptor parcelFileDescriptor =
                                    context.getContentResolver().openFileDescriptor(docUri, "r")) {
                            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                            // fstatvfs describes the filesystem that holds the opened document.
                            // With 1000 blocks of 4096 bytes and 250 available, total is 4,096,000
                            // bytes and used is 3,072,000. On failure both stay 0 after a toast.
                            StructStatVfs vfs = Os.fstatvfs(fd);
                            totalSpace = vfs.f_blocks * vfs.f_bsize;
                            usedSpace = vfs.f_blocks * vfs.f_bsize - vfs.f_bavail * vfs.f_bsize;
                        } catch (FileNotFoundException | ErrnoException e) {
                            Toast.makeText(context, "Failed query: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        storageRoot = new FileItem(null, null, null, null, null, Uri.parse(s), null, tempFile);
                        // On root items, lastModified carries the total space and size carries the
                        // used space.
                        storageRoot.lastModified = totalSpace;
                        storageRoot.size = usedSpace;
                    }
                    else
                    {
                        // Trees that do not cover a whole volume get no space figures.
                        storageRoot = new FileItem(null, null, null, null, null, Uri.parse(s), null, tempFile);
                    }
                    allFileInfo.add(storageRoot);
                }
                Collections.sort(allFileInfo, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem lhs, FileItem rhs) {
                        return lhs.documentFile.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.documentFile.getName().toLowerCase(Locale.getDefault()));
                    }
                });

                Collections.sort(allFileInfo, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem lhs, FileItem rhs) {
                        // Gives -1 when only lhs is a whole volume, so volumes come first; ties
                        // return 0 and keep the name order from the sort before.
                        return (rhs.uri.toString().endsWith("%3A") ? 1 : 0) - (lhs.uri.toString().endsWith("%3A") ? 1 : 0);
                    }
                });
                rootAdapter = new RootItemAdapter(context, allFileInfo, rootItemListener, true);
                recyclerView.setAdapter(rootAdapter);
            }
            catch(Exception e)
            {
                // Any failure leaves the previous adapter on screen, while allFileInfo may already
                // be partly refilled.
                Toast.makeText(context, "Invalid root path detected, Please revert back to default settings and re-launch Manager to select a root point again.",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any OK result is handled, whatever the request code. A cancelled picker only keeps the
        // resume that follows from reloading the roots, which with none saved would start it again.
        if (resultCode == Activity.RESULT_OK)
        {
            Uri uri = resultData.getData();
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // takePersistableUriPermission keeps the grant across restarts, so the stored roots
            // stay readable later.
            context.getContentResolver().takePersistableUriPermission
                    (uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            prefs = context.getSharedPreferences("sharedPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> storageDeviceSet = prefs.getStringSet("Storage_Devices",null);
            if(storageDeviceSet == null)
            {
                Set<String> newSet = new HashSet<>();
                newSet.add(uri.toString());
                editor.putStringSet("Storage_Devices",newSet);
            }
            else
            {
                // The set that getStringSet returns must not be changed in place, so a copy takes
                // the new URI; a URI that is already stored is not added twice.
                HashSet<String> tempHashSet = new HashSet<>(storageDeviceSet);
                tempHashSet.add(uri.toString());
                editor.remove("Storage_Devices");
                editor.putStringSet("Storage_Devices",tempHashSet);
            }
            editor.apply();
            // Reloads the list at once, and the onResume that follows loads it again.
            loadStorageRoots();
        }
        else
        {
            treePickerCancelled = true;
        }
    }

    @Override
    public void onRootItemClick(int index, View sharedView) {
        // allFileInfo holds the roots at this point, so index refers to the roots list.
        FileItem fileClicked = allFileInfo.get(index);

        // Must be set before loadFolder, which compares by reference to choose the root label;
        // loadFolder then sets the same path text again.
        currentFolder = fileClicked;
        PathTextView.setText(buildPathLabel(fileClicked.documentFile.getName(),true));
        loadFolder(fileClicked);
    }

    /**
     * Explains the system folder picker before opening it: OK closes the explanation and starts
     * the picker, Cancel only closes it.
     */
    public final void showSafTutorial() {
        Dialog ManualDialog = new Dialog(context);
        Objects.requireNonNull(ManualDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        ManualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ManualDialog.setContentView(R.layout.dialog_file_manager_saf_tutorial);
        CheckBox showManAgain = ManualDialog.findViewById(R.id.cb_file_manager_saf_tut);
        showManAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle, checking or unchecking, turns the tutorial off and saves that
                // choice, so later additions go straight to the picker.
                showSafTutorial = false;
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putBoolean("SAF_Tutorial_Dialog", false);
                editor1.apply();
            }
        });
        Button okButton = ManualDialog.findViewById(R.id.btn_file_manager_saf_tut_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
            }
        });
        Button cancelButton = ManualDialog.findViewById(R.id.btn_file_manager_saf_tut_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualDialog.dismiss();
            }
        });
        ManualDialog.show();
    }

    /**
     * Storage labels put a slash before the name; other labels also turn each colon into a slash,
     * so primary:Music becomes /primary/Music.
     */
    public final String buildPathLabel(String path, boolean isStorage)
    {
        if(isStorage)
            return "/"+path;
        else
            return  "/"+path.replace(":","/");
    }
}
