/*
 * Runs a file manager over Storage Access Framework tree grants: the user picks folders with the
 * system tree picker, their uris are kept in shared preferences, and the first screen lists them
 * as roots. Tapping a root opens it, and openFolder or loadFolder then queries the folder's
 * children on a new thread. The rows are paired with DocumentFile objects, filtered and sorted
 * there, and handed to a fresh adapter on the UI thread. Selection state lives in selectedItems,
 * selectionMode, moving and copying, and the action, counter and paste bars follow it. Delete,
 * copy and move run as Runnables on one HandlerThread, and their normal end calls resetState and
 * reopens a folder on the UI thread.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.TelriBex.FileOpsPro.R;

import app.filemanager.adapter.FileItemAdapter;
import app.filemanager.adapter.RootItemAdapter;
import app.solraren.SorterDialog;
import app.file.dialogs.CancelListener;
import app.file.dialogs.CancelRenameListener;
import app.file.dialogs.CopyProgressTask;
import app.file.dialogs.CopyStatusTask;
import app.file.dialogs.CreateFileListener;
import app.file.dialogs.CreateFolderListener;
import app.file.dialogs.DismissListener;
import app.file.dialogs.MoveProgressTask;
import app.file.dialogs.MoveStatusTask;
import app.file.dialogs.RenameFileListener;
import app.file.dialogs.ToastTask;
import app.file.dialogs.TrimChildClickListener;
import app.model.FileItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Receives row callbacks from FileItemAdapter, root callbacks from RootItemAdapter and sort
 * results from SorterDialog; each adapter is built with this activity passed as its listener.
 */
public class FileManActivity extends AppCompatActivity
        implements FileItemAdapter.OnItemActionListener,
        SorterDialog.SortListener,
        RootItemAdapter.OnRootItemClickListener {

    /**
     * Scratch maps for openFolder's breadcrumbs: pathMap gathers the opened folder's ancestors
     * child first, and orderedPathMap holds the same entries root first. Both are cleared before
     * openFolder starts its listing thread.
     */
    public Map<String, FileItem> pathMap = new LinkedHashMap<>();
    public Map<String, FileItem> orderedPathMap = new LinkedHashMap<>();
    /**
     * Items the user has ticked. The list object itself is handed to DeleteFilesTask, whose
     * closing resetState empties it after the delete loop has finished reading it.
     */
    public ArrayList<FileItem> selectedItems;
    /**
     * items is the list the shown adapter reads, either the roots or a folder's entries;
     * loadedItems is filled by the listing threads with every child before hidden filtering, and
     * is cleared at the start of each listing.
     */
    public ArrayList<FileItem> items = new ArrayList<>();
    public ArrayList<FileItem> loadedItems = new ArrayList<>();
    /**
     * conflicts collects selected items whose name already exists in the paste target
     * (splitConflicts appends and never clears); pasteList collects what a copy or move will
     * process.
     */
    public ArrayList<FileItem> conflicts = new ArrayList<>();
    public ArrayList<FileItem> pasteList = new ArrayList<>();

    /**
     * Read from preferences by loadPreferences and passed to the two comparators used after each
     * folder listing.
     */
    public String sortBy = "";
    public String sortOrder = "";
    /**
     * Holds "CopyDimFiles" or "MoveDimFiles" while a paste waits and is empty otherwise;
     * BtnPasteFiles_Click and its dialog buttons dispatch on it.
     */
    public String pendingAction ="";
    
    public ProgressBar progressBar;
    public ImageView fileImage;
    public TextView processingText;
    public TextView counterView;
    public TextView breadcrumbHome;
    public Button selectAllButton;
    public Button renameButton;
    public Button shareButton;
    public Button openAsButton;
    public Button detailsButton;
    public LinearLayout breadcrumbBar;
    public MenuItem createFileItem;
    public MenuItem createFolderItem;
    public MenuItem sortItem;
    public MenuItem selectStorageItem;
    /**
     * defaultParams and pasteParams are both read from mainList in onCreate with no
     * setLayoutParams in between, so they hold the same LayoutParams object and an ABOVE rule set
     * through either replaces the one set through the other.
     */
    public RelativeLayout.LayoutParams defaultParams;
    public RelativeLayout.LayoutParams pasteParams;
    public RelativeLayout actionsLayout;
    public RelativeLayout pasteLayout;
    public RelativeLayout counterLayout;
    public RelativeLayout mainList;
    public RelativeLayout noItemsLayout;
    public RelativeLayout progressLayout;

    public FileItemAdapter adapter;
    public RootItemAdapter rootAdapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Created on the main thread while the activity is constructed, so runnables posted here may
     * touch views; the worker tasks post their name and progress updates through it.
     */
    public Handler uiHandler = new Handler();
    public SharedPreferences prefs;
    /**
     * loading is set while a folder listing runs and cleared on the UI thread, or by the listing
     * thread when the listing fails; back and crumb taps are ignored in the meantime.
     */
    public boolean loading = false;
    /**
     * selectionMode is true while at least one item is ticked and the action bar shows. moving and
     * copying stay true from the Move or Copy tap until resetState, and clearSelectionState keeps
     * a pending paste alive while either is set.
     */
    public boolean selectionMode = false;
    public boolean moving = false;
    public boolean copying = false;
    public int breadCrumbsTextColor = 0;
    /**
     * True while the storage roots list is shown; paste refuses to run then, and back falls
     * through to closing the activity.
     */
    public boolean atRoot = true;
    /**
     * rootItem is the root the user opened and is null on the roots screen; currentFolder is the
     * folder whose listing was last started; sourceItem is the folder a copy or move was started
     * from.
     */
    public FileItem rootItem = null;
    public FileItem currentFolder = null;
    public FileItem sourceItem = null;

    /**
     * Set by each worker task when it starts and cleared by resetState, clearSelectionState or the
     * terminate button. The tasks check it before each top-level item, and row taps, sort and
     * create are refused while it is set.
     */
    public boolean processing = false;
    /**
     * True between a scroll movement and the next idle state; onBackPressed does nothing while it
     * is set.
     */
    public boolean scrolling = false;

    /**
     * Copies of preferences refreshed by loadPreferences: whether the tree-picker tutorial shows
     * first, whether hidden entries are listed, and whether the adapter draws thumbnails.
     */
    public boolean showTutorial;
    public boolean showHidden;
    public boolean showThumbnails;

    /**
     * One background looper for the delete, copy and move tasks, so posted tasks run one after
     * another in posting order. The thread is started in onCreate and quit in onDestroy.
     */
    public Handler workerHandler;
    public HandlerThread workerThread = new HandlerThread("FilesHandlerThread");

    /**
     * The listing code reads this projection by index: 0 document id, 1 mime type, 2 display name,
     * 3 last modified, 4 flags, 5 size, 6 icon. Only 0, 1, 2, 3 and 5 reach FileItem, so
     * reordering this array changes what each item receives.
     */
    public static final String[] documentProjection =
            {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_FLAGS,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_ICON
            };

    /**
     * The theme and window flags are set before super.onCreate and setContentView so the inflated
     * views are styled by them. Theme_Num 0 to 3 picks a style and reads breadCrumbsTextColor from
     * it; any other value keeps the default theme and leaves the crumb color at 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //De-referencing Shared Preference
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        //Handling preferences
        int themeId = prefs.getInt("Theme_Num",0);

        TypedValue typedValue = new TypedValue();

        if (themeId == 0)
        {
            this.setTheme(R.style.AppTheme);
            getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            breadCrumbsTextColor = typedValue.data;
        }
        else if (themeId == 1)
        {
            this.setTheme(R.style.PurpleLightTheme);
            getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            breadCrumbsTextColor = typedValue.data;
        }
        else if (themeId == 2)
        {
            this.setTheme(R.style.DarkTheme);

            getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            breadCrumbsTextColor = typedValue.data;
        }
        else if (themeId == 3)
        {
            this.setTheme(R.style.EleganceTheme);
            getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            breadCrumbsTextColor = typedValue.data;
        }


        // Full_Screen chooses between FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN; each branch
        // clears the other flag so only one of the two is set.
        if(prefs.getBoolean("Full_Screen", false))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //Proceed with app start
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_man);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        this.setTitle(R.string.file_manager_activity_title);

        // Loaded before loadRoots runs below, because loadRoots reads showTutorial when no root
        // has been saved yet.
        loadPreferences();

        //Breadcrumb Button Bar
        breadcrumbBar = findViewById(R.id.ll_file_manager_top_nav_bar);

        //Main list layout
        mainList = findViewById(R.id.main_list_file_manager_layout);

        //Main List layout Params
        defaultParams = (RelativeLayout.LayoutParams) mainList.getLayoutParams();

        //No Items Layout Overlay
        noItemsLayout = findViewById(R.id.rl_file_manager_no_items_layout);

        //Progress Bar Layout
        progressLayout = findViewById(R.id.rl_file_manager_progress_bar_layout);

        progressBar = findViewById(R.id.pb_file_manager_progress_bar);

        //Processing file Text
        processingText = findViewById(R.id.txt_file_manager_file_in_proc);


        //Processing File Image
        fileImage = findViewById(R.id.img_file_manager_file_in_proc);

        //Counter Layout (Select All and Cancel)
        counterLayout = findViewById(R.id.rl_file_manager_counter_layout);
        this.selectAllButton = findViewById(R.id.btn_file_manager_counter_select_all);
        Button cancelButton = findViewById(R.id.btn_file_manager_counter_cancel);

        //Actions Layout
        actionsLayout = findViewById(R.id.rl_file_manager_actions);

        //Paste Layout + Layout params for the main list
        pasteLayout = findViewById(R.id.rl_file_manager_action_paste);
        pasteParams = (RelativeLayout.LayoutParams) mainList.getLayoutParams();

        //Move + Paste Buttons
        Button moveButton = findViewById(R.id.btn_file_manager_action_move_paste);
        Button copyButton = findViewById(R.id.btn_file_manager_action_copy_paste);

        //Action Buttons
        Button deleteButton = findViewById(R.id.btn_file_manager_action_delete);
        renameButton = findViewById(R.id.btn_file_manager_action_rename);
        shareButton = findViewById(R.id.btn_file_manager_action_share);
        detailsButton = findViewById(R.id.btn_file_manager_action_details);
        openAsButton = findViewById(R.id.btn_file_manager_action_open_as);

        //Select Counter TextView
        counterView = findViewById(R.id.txt_file_manager_counter);

        //RecyclerView to hold roots or files under a folder
        this.recyclerView = findViewById(R.id.rv_list_manager_activity);
        this.selectedItems = new ArrayList<>();

        //RecyclerView Setup
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound so short scrolls back reuse them without binding
        // again.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical movement marks the list as scrolling; only the return to the idle
                // state below clears the flag.
                if (dy < 0){
                    //Up
                    scrolling = true;
                }else if (dy > 0){
                    //Down
                    scrolling = true;
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    //Stopped
                    scrolling = false;
                }
            }
        });


        // First screen lists all storage roots
        loadRoots();

        //Start Worker Thread
        workerThread.start();

        // getLooper waits until the started thread has prepared its looper, so start() has to come
        // first; before the thread is alive it returns null and the Handler could not be built.
        workerHandler = new Handler(workerThread.getLooper());
    }



    /**
     * Only the storage picker is usable at first: sort stays hidden and create file or folder stay
     * disabled until onRootItemClick opens a root, and the back and home-crumb paths put the menu
     * back in this state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate Menu
        this.getMenuInflater().inflate(R.menu.file_manager_menu, menu);

        this.selectStorageItem = menu.findItem(R.id.btn_select_Storage_file_manager);
        this.sortItem = menu.findItem(R.id.btn_sort_file_manager);

        this.createFileItem = menu.findItem(R.id.file_manager_menu_create_file);
        this.createFolderItem = menu.findItem(R.id.file_manager_menu_create_folder);

        this.sortItem.setVisible(false);

        this.createFileItem.setEnabled(false);
        this.createFolderItem.setEnabled(false);

        return true;
    }

    /**
     * Back is handled in priority order: ignored while scrolling; while a task runs it offers
     * termination; while a listing loads it is ignored; with items ticked it clears the selection;
     * otherwise it climbs one folder, leaves a root for the roots list, or closes the activity at
     * the roots list.
     */
    @Override
    public void onBackPressed() {

        //Ignore back presses while the list is scrolling
        if (!scrolling) {

            if (processing){

                showCancelProcessingDialog();

            } else {

                if (!loading) {

                    if (!selectionMode) {

                        if (!atRoot) {

                            // Folders reached from a listing carry their parent; loadRoots builds
                            // roots with a null parent, which is how the root case below is told
                            // apart.
                            FileItem parent = currentFolder.parent;

                            if (parent != null) {

                                // The last crumb belongs to the folder being left. Example: with
                                // crumbs home, root, A, B and B open, the crumb at index 3 is
                                // removed and A is listed through loadFolder, which leaves the
                                // other crumbs alone.
                                final int breadcrumbIndex = breadcrumbBar.getChildCount() - 1;

                                breadcrumbBar.removeViewAt(breadcrumbIndex);

                                loadFolder(parent);

                                return;

                            }

                            // Leaving a root returns to the roots list: the root's crumb at index
                            // 1 is removed, leaving only home, and the menu returns to its start
                            // state.
                            if (currentFolder == rootItem) {

                                this.selectAllButton.setEnabled(false);

                                loadRoots();

                                breadcrumbBar.removeViews(1, 1);

                                selectStorageItem.setVisible(true);
                                this.sortItem.setVisible(false);

                                this.createFileItem.setEnabled(false);
                                this.createFolderItem.setEnabled(false);

                                rootItem = null;

                                return;

                            }
                            
                            // Reached only for a parentless folder that is not rootItem; back is
                            // then consumed with no change.
                            if (rootItem != null && currentFolder != null){

                                return;

                            }
                        }

                        // At the roots list atRoot is true, so back falls through to here and
                        // closes the activity.
                        super.onBackPressed();

                    } else {

                        // Back with a selection only unticks: resetState clears every list and
                        // flag, and the reload redraws the rows with no checkbox set.
                        resetState();

                        openFolder(currentFolder);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.btn_select_Storage_file_manager:

                // The tutorial dialog ends in the same tree picker. The request code 42 is not
                // compared in onActivityResult, which accepts any RESULT_OK.
                if (showTutorial) {
                    showSafTutorial();
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }

                return true;

            case R.id.btn_sort_file_manager:

                if (!processing) {
                    // The dialog receives the shown items list itself; onSorted then only
                    // refreshes the adapter over it.
                    SorterDialog sorterDialog = new SorterDialog(this.items, 1);
                    sorterDialog.show(this.getSupportFragmentManager(), "DocFileSorterDialog");
                } else {
                    runOnUiThread(new ToastTask(this, this, "A process still running!"));
                }

                return true;

                case R.id.file_manager_menu_create_file:

                    // The open folder is captured when the menu item is tapped and given to
                    // CreateFileListener, so the dialog acts on the folder that was open when it
                    // appeared.
                    final FileItem currentItem = this.currentFolder;

                    try {

                        if (!processing) {

                            if (!selectionMode) {

                                //Dialog Layout
                                final Dialog dialog = new Dialog(FileManActivity.this);
                                // requestFeature has to run before setContentView, which is why
                                // every dialog in this class calls it first.
                                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setContentView(R.layout.dialog_file_manager_create_file_folder);

                                TextView titleView = dialog.findViewById(R.id.txt_file_manager_title);
                                titleView.setText("Create new file");

                                TextView infoView = dialog.findViewById(R.id.txt_file_file_manager_dialog_info);
                                infoView.setText("Enter new file name:");

                                EditText fileNameEdit = dialog.findViewById(R.id.edit_txt_file_manager_enter_name);

                                Button createButton = dialog.findViewById(R.id.btn_file_manager_create_dialog_ok);
                                createButton.setOnClickListener(new CreateFileListener(FileManActivity.this, dialog, fileNameEdit, currentItem));

                                Button cancelButton = dialog.findViewById(R.id.btn_file_manager_create_dialog_cancel);
                                cancelButton.setOnClickListener(new DismissListener(FileManActivity.this, dialog));

                                dialog.show();

                            } else {
                                runOnUiThread(new ToastTask(FileManActivity.this, this, "Still selecting file(s)"));
                            }

                        } else{
                            runOnUiThread(new ToastTask(FileManActivity.this, this, "A process still running!"));
                        }

                    } catch (Exception e){
                        String message = e.getMessage();

                        runOnUiThread(new ToastTask(FileManActivity.this, this, message));
                    }

                return true;

                case R.id.file_manager_menu_create_folder:

                // This local shadows the currentFolder field for the rest of the switch; it is
                // captured for CreateFolderListener as in the file case.
                final FileItem currentFolder = this.currentFolder;

                    try {

                        if (!processing) {

                            if (!selectionMode) {

                                //Dialog Layout
                                final Dialog dialog = new Dialog(FileManActivity.this);
                                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setContentView(R.layout.dialog_file_manager_create_file_folder);

                                TextView titleView = dialog.findViewById(R.id.txt_file_manager_title);
                                titleView.setText("Create new folder");

                                TextView infoView = dialog.findViewById(R.id.txt_file_file_manager_dialog_info);
                                infoView.setText("Enter new folder name:");

                                EditText folderNameEdit = dialog.findViewById(R.id.edit_txt_file_manager_enter_name);

                                Button createButton = dialog.findViewById(R.id.btn_file_manager_create_dialog_ok);
                                createButton.setOnClickListener(new CreateFolderListener(FileManActivity.this, dialog, folderNameEdit, currentFolder));

                                Button cancelButton = dialog.findViewById(R.id.btn_file_manager_create_dialog_cancel);
                                cancelButton.setOnClickListener(new CancelListener(FileManActivity.this, dialog));

                                dialog.show();

                            } else {
                                runOnUiThread(new ToastTask(FileManActivity.this, this, "Still selecting file(s)"));
                            }

                        } else{
                            runOnUiThread(new ToastTask(FileManActivity.this, this, "A process still running!"));
                        }

                    } catch (Exception e){
                        String message = e.getMessage();

                        runOnUiThread(new ToastTask(FileManActivity.this, this, message));
                    }

                return true;

            // The toolbar up arrow goes through onBackPressed, with all of its checks.
            case android.R.id.home:

                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result is taken as a picked tree uri, whatever the request code.
        // takePersistableUriPermission keeps read and write access after restarts, and the uri
        // string joins the Storage_Devices set, so picking the same tree twice stores it once.
        if (resultCode == Activity.RESULT_OK) {

            // The result data contains a URI for the document or directory that
            // the user selected.
            final Uri uri = data.getData();

            grantUriPermission(getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            getContentResolver().takePersistableUriPermission(uri,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            //Obtain an editor for the Storage Devices uri roots
            this.prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = this.prefs.edit();

            Set<String> stringSet = this.prefs.getStringSet("Storage_Devices", null);

            if (stringSet == null){

                Set<String> newSet = new HashSet<>();

                newSet.add(uri.toString());

                editor.putStringSet("Storage_Devices", newSet);

            } else {

                // The set returned by SharedPreferences must not be changed in place, so the saved
                // uris are copied into a new set before the new uri is added and written back.
                Set<String> newSet = new HashSet<>(stringSet);

                newSet.add(uri.toString());

                editor.remove("Storage_Devices");

                editor.putStringSet("Storage_Devices", newSet);

            }

            editor.apply();

            //Reload the storage roots
            loadRoots();

        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Deletes the given items one by one on the worker thread. The constructor runs on the UI
     * thread where the task is built, so it may reset the progress bar there. run() posts each
     * name to processingText and stops taking new items once processing is cleared; a failed
     * delete posts a toast and the loop continues.
     */
    public final class DeleteFilesTask implements Runnable {

        public final ArrayList<FileItem> items;
        public int total = 0;

        public DeleteFilesTask(ArrayList<FileItem> items) {

            this.items = items;

            // The bar's maximum is the number of items passed in.
            this.total = items.size();

            progressBar.setMax(total);

            progressBar.setProgress(0);
        }

        @Override
        public void run() {

            try {

                processing = true;

                for (final FileItem item : items) {

                    if (processing) {

                        // View changes go through uiHandler because run() is on the worker thread;
                        // item is final, so each posted runnable shows its own name even if the
                        // loop has moved on.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                processingText.setText(new StringBuilder("Deleting: ")
                                        .append(item.name).toString());
                            }
                        });

                        // A false result from delete() becomes a toast naming the item; the
                        // remaining items are still tried.
                        if (!item.documentFile.delete()) {
                            showMessage(FileManActivity.this, FileManActivity.this, item.name + "Issue occurred");
                        }
                    }
                }

                // After the loop, resetState clears the selection, including the list this task
                // just iterated, and openFolder reloads the folder shown now; both run on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetState();

                        openFolder(currentFolder);
                    }
                });

            } catch (Exception ex) {
                showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
            }
        }
    }

    /**
     * Copies items into target on the worker thread. Files are streamed through a 1 MiB buffer
     * into a same-named document in target, created if missing and overwritten if present; folders
     * are matched or created by name and filled by copyTree. A failure on one item posts a toast
     * and the loop moves on, and the end resets state and lists target on the UI thread.
     */
    public final class CopyFilesTask implements Runnable {

        public final ArrayList<FileItem> items;
        public FileItem target;
        public int done = 0;
        /**
         * done counts copied files; total starts at the top-level count and copyTree adds each
         * folder's child count minus one, so the bar's maximum follows the number of files rather
         * than folders.
         */
        public int total = 0;
        public ContentResolver resolver = getContentResolver();
        public final FileManActivity activity = FileManActivity.this;

        /**
         * Built on the UI thread in the paste handlers before being posted, which is why the
         * constructor may show the progress layout and start the loading animation.
         */
        public CopyFilesTask(ArrayList<FileItem> items, FileItem target) {
            this.items = items;
            this.target = target;

            progressLayout.setVisibility(View.VISIBLE);

            Glide.with(FileManActivity.this)
                    .load(R.drawable.ajax_loader)
                    .into(fileImage);

            this.total = items.size();

            progressBar.setMax(total);

            progressBar.setProgress(done);

        }

        @Override
        public void run() {

            try {

                processing = true;

                // processing is read once per top-level item: after the terminate button clears it
                // the remaining items are skipped, but a folder already inside copyTree is
                // finished.
                for (final FileItem item : items)
                {
                    if (processing)
                    {
                        if (item.isDirectory())
                        {

                            try{
                                // An existing folder of the same name in target is reused, so its
                                // contents are merged with the copy.
                                DocumentFile doc = (target.documentFile.findFile(item.name));
                                if (doc == null)
                                {
                                    doc = target.documentFile.createDirectory(item.name);
                                }

                                copyTree(item.documentFile, doc);
                            } catch (Exception ex){
                                showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                            }

                        }
                        else
                        {

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    processingText.setText(new StringBuilder("Copying: ")
                                            .append(item.name).toString());
                                }
                            });

                            DocumentFile doc = target.documentFile.findFile(item.name);

                            if (doc == null)
                            {
                                doc = target.documentFile.createFile("*/*", item.documentFile.getName());
                            }

                            InputStream input;
                            OutputStream output;

                            byte[] buffer;

                            try{

                                // The input is opened first; if the output cannot be opened, the
                                // input is closed before the exception is rethrown to the catch
                                // below.
                                input = resolver.openInputStream(item.documentFile.getUri());

                                try {
                                    output = resolver.openOutputStream(doc.getUri());
                                } catch (Exception ex) {
                                    // The open input is closed before the failure is reported.
                                    input.close();
                                    throw ex;
                                }

                                // Each file gets a fresh 1 MiB buffer; read returns -1 at end of
                                // stream, which ends the loop.
                                buffer = new byte[1024 * 1024];

                                try {
                                    int len;

                                    while ((len = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, len);
                                    }

                                }

                                finally {
                                    input.close();

                                    // Flush and sync before closing
                                    output.flush();

                                    // sync() reaches the disk only when the provider hands back a
                                    // FileOutputStream; other stream types are just flushed and
                                    // closed.
                                    if (output instanceof FileOutputStream) {
                                        FileOutputStream fos = (FileOutputStream) output;
                                        fos.getFD().sync();
                                    }

                                    output.close();
                                }



                            } catch (Exception ex){
                                showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                            }

                            // done counts each file whether or not its copy succeeded, so the bar
                            // still reaches its maximum after errors.
                            done++;

                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setProgress(done);
                                }
                            });
                        }
                    }
                }

                // On success the listing switches to target, which the paste handlers set to the
                // folder open at paste time.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        resetState();

                        openFolder(target);

                    }
                });

            } catch (final Exception ex) {

                // An exception that escapes the per-item catches, for example from findFile on a
                // top-level file, is toasted with a storage hint, and then state is reset and
                // target listed just as on success.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FileManActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();

                        Toast.makeText(FileManActivity.this, "There might not be enough storage left.", Toast.LENGTH_SHORT).show();

                        resetState();

                        openFolder(target);
                    }
                });
            }
        }


        /**
         * Copies the contents of folder fileDoc into folder newFileDoc, recursing into subfolders;
         * both must exist and be directories or an IllegalArgumentException reaches the caller's
         * per-folder catch. Example of the count: a folder holding files x and y and subfolder s
         * with file z, selected alone, gives total 1 + (3 - 1) + (1 - 1) = 3, one per copied file,
         * and done also reaches 3.
         */
        public void copyTree(final DocumentFile fileDoc, final DocumentFile newFileDoc) {

            if (!newFileDoc.exists()){

                newFileDoc.createDirectory(fileDoc.getName());

            }

            if (!fileDoc.exists()){

                throw new IllegalArgumentException("Source folder does not exist");
            }

            if (fileDoc.isFile() || newFileDoc.isFile()){

                throw new IllegalArgumentException("Either Source folder or destination folder is not a directory");

            }

            final DocumentFile[] children = fileDoc.listFiles();

            total = total + children.length - 1;

            progressBar.setMax(total);

            if (children.length > 0) {

                //If there is still files, starts the recursion
                for (final DocumentFile file : children) {
                    if (file.isDirectory()) {

                        // An existing folder of the same name is filled, as at the top level.
                        DocumentFile folder = newFileDoc.findFile(file.getName());

                        copyTree(file, folder != null ? folder : newFileDoc.createDirectory(file.getName()));
                    }


                    else
                    {

                        // Posted to uiHandler with this task and the file before that file's copy
                        // starts.
                        uiHandler.post(new CopyStatusTask(this, file));

                        DocumentFile newFileDocInt;

                        // An existing file of the same name is overwritten, as at the top level.
                        newFileDocInt = newFileDoc.findFile(file.getName());

                        if (newFileDocInt == null) {
                            newFileDocInt = newFileDoc.createFile("*/*", file.getName());
                        }

                        InputStream input;
                        OutputStream output;
                        byte[] buffer;

                        try{

                            input = resolver.openInputStream(file.getUri());

                            try {
                                output = resolver.openOutputStream(newFileDocInt.getUri());
                            } catch (Exception ex) {
                                // The open input is closed before the failure is reported.
                                input.close();
                                throw ex;
                            }

                            buffer = new byte[1024 * 1024];
                            try {
                                int len;

                                while ((len = input.read(buffer)) > 0) {
                                    output.write(buffer, 0, len);
                                }

                            }

                            finally {
                                input.close();

                                // Flush and sync before closing
                                output.flush();

                                if (output instanceof FileOutputStream) {
                                    FileOutputStream fos = (FileOutputStream) output;
                                    fos.getFD().sync();
                                }

                                output.close();
                            }

                        } catch (Exception ex){
                            showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                        }

                        // Counted even for failed files, as in run().
                        done++;

                        uiHandler.post(new CopyProgressTask(this));
                    }

                }

            }

        }

    }

    /**
     * Moves items into target as copy then delete: a file's source is deleted only after its copy
     * is written and closed without an exception, and a folder's source is deleted only when
     * copyTree has emptied it. Counting, buffering, overwriting and failure handling follow
     * CopyFilesTask.
     */
    public final class MoveFilesTask implements Runnable
    {

        public final ArrayList<FileItem> items;
        public FileItem target;
        public int done = 0;
        public int total = 0;
        public ContentResolver resolver = getContentResolver();
        public final FileManActivity activity = FileManActivity.this;

        public MoveFilesTask(ArrayList<FileItem> items, FileItem target) {

            this.items = items;
            this.target = target;

            progressLayout.setVisibility(View.VISIBLE);

            Glide.with(FileManActivity.this)
                    .load(R.drawable.ajax_loader)
                    .into(fileImage);

            this.total = items.size();

            progressBar.setMax(total);

            progressBar.setProgress(done);
        }

        @Override
        public void run()
        {

            try {

                processing = true;

                for (final FileItem item : items)
                {

                    if (processing)
                    {
                        if (item.isDirectory())
                        {

                            try{
                                DocumentFile doc = (target.documentFile.findFile(item.name));
                                if (doc == null)
                                {
                                    doc = target.documentFile.createDirectory(item.name);
                                }

                                copyTree(item.documentFile, doc);

                                // After the tree copy the source folder is listed again; any entry
                                // still there, such as a file whose copy or delete failed, keeps
                                // the folder in place.
                                DocumentFile[] children = item.documentFile.listFiles();

                                if (children.length == 0){

                                    if (!item.documentFile.delete()) {

                                        showMessage(FileManActivity.this, FileManActivity.this, item.name + " Issue occurred");

                                    }

                                }
                            } catch (Exception ex){
                                showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                            }

                        }
                        else
                        {

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    processingText.setText(new StringBuilder("Moving: ")
                                            .append(item.name).toString());
                                }
                            });

                            DocumentFile doc = (target.documentFile.findFile(item.name));
                            if (doc == null)
                            {
                                doc = target.documentFile.createFile("*/*", item.documentFile.getName());
                            }

                            InputStream input;
                            OutputStream output;
                            byte[] buffer;

                            try{

                                input = resolver.openInputStream(item.documentFile.getUri());

                                try {
                                    output = resolver.openOutputStream(doc.getUri());
                                } catch (Exception ex) {
                                    // The open input is closed before the failure is reported.
                                    input.close();
                                    throw ex;
                                }

                                buffer = new byte[1024 * 1024];

                                try {
                                    int len;

                                    while ((len = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, len);
                                    }

                                }

                                finally {
                                    input.close();

                                    // Flush and sync before closing
                                    output.flush();

                                    if (output instanceof FileOutputStream) {
                                        FileOutputStream fos = (FileOutputStream) output;
                                        fos.getFD().sync();
                                    }

                                    output.close();
                                }

                                // Reached only when the copy loop and the flush, sync and close
                                // above finish without an exception. A failed copy therefore
                                // never calls c() on the source.
                                if (!item.documentFile.delete()) {

                                    showMessage(FileManActivity.this, FileManActivity.this, item.name + "Issue occurred");

                                }


                            } catch (Exception ex){
                                showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                            }

                            done++;

                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setProgress(done);
                                }
                            });
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        resetState();

                        openFolder(target);

                    }
                });

            } catch (final Exception ex) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FileManActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();

                        Toast.makeText(FileManActivity.this, "There might not be enough storage left.", Toast.LENGTH_SHORT).show();

                        resetState();

                        openFolder(target);
                    }
                });
            }
        }


        /**
         * Duplicate of CopyFilesTask.copyTree, plus c() on each copied file and emptied subfolder.
         * It ignores processing, so terminating does not stop a tree in progress.
         */
        public void copyTree(final DocumentFile fileDoc, final DocumentFile newFileDoc) {

            if (!newFileDoc.exists()){

                newFileDoc.createDirectory(fileDoc.getName());

            }

            if (!fileDoc.exists()){

                throw new IllegalArgumentException("Source folder does not exist");
            }

            if (fileDoc.isFile() || newFileDoc.isFile()){

                throw new IllegalArgumentException("Either Source folder or destination folder is not a directory");

            }

            final DocumentFile[] children = fileDoc.listFiles();

            total = total + children.length - 1;

            progressBar.setMax(total);

            if (children.length > 0) {

                //If there is still files, starts the recursion
                for (final DocumentFile file : children) {
                    if (file.isDirectory()) {

                        // An existing folder of the same name is filled, as at the top level.
                        DocumentFile folder = newFileDoc.findFile(file.getName());

                        copyTree(file, folder != null ? folder : newFileDoc.createDirectory(file.getName()));

                        // Like a top-level folder, an emptied subfolder is removed; one still
                        // holding entries (a file that failed to move) is kept.
                        if (file.listFiles().length == 0 && !file.delete()) {

                            showMessage(FileManActivity.this, FileManActivity.this, file.getName() + " Issue occurred");

                        }

                    }

                    else
                    {

                        uiHandler.post(new MoveStatusTask(this, file));

                        DocumentFile newFileDocInt;

                        // An existing file of the same name is overwritten, as at the top level.
                        newFileDocInt = newFileDoc.findFile(file.getName());

                        if (newFileDocInt == null) {
                            newFileDocInt = newFileDoc.createFile("*/*", file.getName());
                        }


                        InputStream input;
                        OutputStream output;

                        byte[] buffer;

                        try{


                            input = resolver.openInputStream(file.getUri());

                            try {
                                output = resolver.openOutputStream(newFileDocInt.getUri());
                            } catch (Exception ex) {
                                // The open input is closed before the failure is reported.
                                input.close();
                                throw ex;
                            }

                            buffer = new byte[1024 * 1024];

                            try {
                                int len;

                                while ((len = input.read(buffer)) > 0) {
                                    output.write(buffer, 0, len);
                                }

                            }

                            finally {
                                input.close();

                                // Flush and sync before closing
                                output.flush();

                                if (output instanceof FileOutputStream) {
                                    FileOutputStream fos = (FileOutputStream) output;
                                    fos.getFD().sync();
                                }

                                output.close();
                            }

                            // Called per file inside the tree once its copy is written and
                            // closed without an exception.
                            if (!file.delete()) {

                                showMessage(FileManActivity.this, FileManActivity.this, file.getName() + " Issue occurred");

                            }

                        } catch (Exception ex){
                            showMessage(FileManActivity.this, FileManActivity.this, ex.getMessage());
                        }

                        done++;

                        uiHandler.post(new MoveProgressTask(this));
                    }

                }

            }

        }

    }


    // MOVE FILE LOGIC
    public void BtnMoveFiles_Click(View view) {

        // Starts a pending move: the action and counter bars close, the paste bar opens with the
        // list laid out above it, and the current folder is remembered as the source.
        // selectedItems is kept as it is until a paste or a reset.
        selectionMode = false;
        moving = true;

        actionsLayout.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);

        // Both params fields are one object, so this rule is replaced a few lines below and the
        // list ends up above the paste bar.
        defaultParams.addRule(RelativeLayout.ABOVE, 0);
        mainList.setLayoutParams(defaultParams);

        pasteLayout.setVisibility(View.VISIBLE);
        pasteParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_action_paste);
        mainList.setLayoutParams(pasteParams);

        sourceItem = currentFolder;
        pendingAction = "MoveDimFiles";
    }

    //PASTE FILE(S) LOGIC
    public void BtnPasteFiles_Click(View view) {

        // A paste needs an open folder, so the roots list only toasts. Otherwise the selection is
        // split into names free in the current folder and names already there; with clashes a
        // dialog asks whether to overwrite or skip them, and without any the task is posted at
        // once.
        try {

            if (atRoot) {

                runOnUiThread(new ToastTask(this, this, "Can't paste file(s) at this location"));
            }

            else {

                // Source and target are compared by uri string. Pasting into the folder the items
                // were taken from is refused, and so is pasting a folder into itself or below it,
                // where copyTree would keep copying its own output.
                boolean intoSelected = false;

                // Example: with folder A ticked and A/B open, the walk visits B, then A, then the
                // root; A matches, so the paste is refused.
                for (FileItem folder = currentFolder; folder != null; folder = folder.parent) {
                    for (FileItem item : selectedItems) {
                        intoSelected |= item.uri.toString().equals(folder.uri.toString());
                    }
                }

                if (!intoSelected && !sourceItem.uri.toString().equals(currentFolder.uri.toString())) {

                    ArrayList<String> conflictsNames = new ArrayList<>();

                    final Dialog dialog = new Dialog(FileManActivity.this);

                    // The paste bar closes before the task is posted, while moving or copying stay
                    // set until the task's closing resetState.
                    pasteLayout.setVisibility(View.INVISIBLE);
                    pasteParams.addRule(RelativeLayout.ABOVE, 0);
                    mainList.setLayoutParams(pasteParams);

                    // splitConflicts fills the conflicts field as a side effect and returns the
                    // other items; pasteList starts with those.
                    final ArrayList<FileItem> splitList = splitConflicts(selectedItems, currentFolder);

                    pasteList.addAll(splitList);

                    if (conflicts.size() > 0) {

                        for (FileItem item : conflicts) {

                            conflictsNames.add(item.name);

                        }

                        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_overwrite_existing_file_alert);

                        TextView alert = dialog.findViewById(R.id.txt_file_exists_dialog_info);
                        alert.setText(R.string.file_already_exists);

                        //Conflicts ListView
                        ListView conflictsList = dialog.findViewById(R.id.list_view_file_exists_dialog);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>
                                (FileManActivity.this, android.R.layout.simple_list_item_1, conflictsNames);
                        conflictsList.setAdapter(adapter);

                        //OverWrite Button
                        Button overWrite = dialog.findViewById(R.id.btn_file_exists_dialog_overwrite);
                        // Overwrite appends the clashing items to pasteList, so the task handles
                        // the free names first and the clashes after; copying onto an existing
                        // name rewrites that document.
                        overWrite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                //Add Conflicting Files for overwriting
                                pasteList.addAll(conflicts);

                                //Paste Files with request to overwrite!
                                if (pendingAction.equals("CopyDimFiles")) {

                                    //pasteList (target)
                                    workerHandler.post(new CopyFilesTask(pasteList, currentFolder));

                                } else if (pendingAction.equals("MoveDimFiles")) {

                                    //pasteList (target)
                                    workerHandler.post(new MoveFilesTask(pasteList, currentFolder));

                                }

                            }
                        });

                        //Skip Button
                        Button skip = dialog.findViewById(R.id.btn_file_exists_dialog_skip);
                        // Skip posts only the free names; the clashing items stay in conflicts
                        // until resetState clears them.
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                //Paste Files skipping existing files!
                                if (pendingAction.equals("CopyDimFiles")) {

                                    //splitList (non conflicts)
                                    workerHandler.post(new CopyFilesTask(splitList, currentFolder));

                                } else if (pendingAction.equals("MoveDimFiles")) {

                                    //splitList (non conflicts)
                                    workerHandler.post(new MoveFilesTask(splitList, currentFolder));

                                }

                            }
                        });

                        dialog.show();
                    }

                    // show() marks the dialog as showing at once, so this branch runs only when
                    // there were no clashes; with clashes the dialog buttons post the task
                    // instead.
                    if (!dialog.isShowing()) {

                        //No conflicts, paste everything
                        if (pendingAction.equals("CopyDimFiles")) {

                            //pasteList (target)
                            workerHandler.post(new CopyFilesTask(pasteList, currentFolder));

                        } else if (pendingAction.equals("MoveDimFiles")) {

                            //pasteList (target)
                            workerHandler.post(new MoveFilesTask(pasteList, currentFolder));

                        }
                    }

                } else {

                    runOnUiThread(new ToastTask(this, this, "Can't paste file(s) at same location"));

                }

            }

        } catch (Exception e){
            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }

    }

    // DELETE FILE LOGIC
    public void BtnDeleteFiles_Click(View view) {


        //Dialog Layout
        final Dialog dialog = new Dialog(FileManActivity.this);
        // Deletion waits for confirmation in a dialog that a touch outside cannot dismiss.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_confirm_file_deletion_alert);
        dialog.setCanceledOnTouchOutside(false);

        Button yesButton = dialog.findViewById(R.id.btn_confirm_deletion_dialog_confirm);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm hides the selection bars, shows the progress layout with the loading
                // animation and hands selectedItems itself to the worker; the task's closing
                // resetState empties that list after its loop.
                dialog.dismiss();

                selectionMode = false;

                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);

                defaultParams.addRule(RelativeLayout.ABOVE, 0);
                mainList.setLayoutParams(defaultParams);

                progressLayout.setVisibility(View.VISIBLE);

                Glide.with(FileManActivity.this)
                        .load(R.drawable.ajax_loader)
                        .into(fileImage);

                workerHandler.post(new DeleteFilesTask(selectedItems));
            }
        });

        Button cancelButton = dialog.findViewById(R.id.btn_confirm_deletion_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel drops the selection and reloads the folder so the rows are drawn
                // unticked; the counter then reads 0.
                selectionMode = false;

                selectedItems.clear();

                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);

                defaultParams.addRule(RelativeLayout.ABOVE, 0);
                mainList.setLayoutParams(defaultParams);

                openFolder(currentFolder);

                // "%01d" pads to at least one digit, so the count prints as a plain decimal
                // number, 0 included.
                String counterValue = String.format("%01d", selectedItems.size());
                counterView.setText(counterValue);
            }
        });
        dialog.show();
    }

    // RENAME FILE LOGIC
    public void BtnRenameFile_Click(View view)
    {
        // Rename works on the first ticked item; the selection handlers disable the rename button
        // when two or more items are ticked, and the action bar is hidden when none are. The
        // dialog starts with the current name, and RenameFileListener receives the DocumentFile
        // and the dialog.
        defaultParams.addRule(RelativeLayout.ABOVE, 0);
        mainList.setLayoutParams(defaultParams);

        final DocumentFile doc = selectedItems.get(0).documentFile;

        try {

            //Dialog Layout
            final Dialog dialog = new Dialog(FileManActivity.this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_file_manager_rename_dialog);
            dialog.setCanceledOnTouchOutside(false);

            EditText newNameEdit = dialog.findViewById(R.id.edit_txt_file_name);
            newNameEdit.setText(doc.getName());

            Button okButton = dialog.findViewById(R.id.btn_file_rename_dialog_ok);
            okButton.setOnClickListener(new RenameFileListener(FileManActivity.this, newNameEdit, doc, dialog));

            Button cancelButton = dialog.findViewById(R.id.btn_file_rename_dialog_cancel);
            cancelButton.setOnClickListener(new CancelRenameListener(FileManActivity.this, dialog));

            dialog.show();

        } catch (Exception ex) {
            String message = ex.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }

    }

    // SHARE FILE
    public void BtnShareFile_Click(View view) {


        try {

            // All ticked uris go into one ACTION_SEND_MULTIPLE intent with a wildcard type;
            // updateCounterButtons turns share off whenever a folder is ticked, so the list
            // normally holds files only.
            ArrayList<Uri> uris = new ArrayList<>();

            for (FileItem item : selectedItems){
                uris.add(item.uri);
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            sendIntent.setType("*/*");

            startActivity(Intent.createChooser(sendIntent, "Share to.."));
        } catch (Exception ex) {
            String message = ex.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }
    }

    // SHOW FILE(S) DETAILS
    public void BtnDetails_Click(View view){

        // The details dialog is shown first and filled afterwards: a single file is measured at
        // once, while a single folder or a multiple selection starts a thread that counts and
        // sizes, then writes the texts on the UI thread.
        try{

            //Dialog Layout
            final Dialog dialog = new Dialog(FileManActivity.this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_file_manager_details);
            dialog.setCanceledOnTouchOutside(false);

            //Dialog Title
            TextView title = dialog.findViewById(R.id.txt_file_manager_details_title);

            //Dialog File Name
            TextView name = dialog.findViewById(R.id.txt_file_manager_details_name);

            //Dialog File Path
            TextView path = dialog.findViewById(R.id.txt_file_manager_details_path);

            //Dialog File Size
            TextView size = dialog.findViewById(R.id.txt_file_manager_details_size);

            //Last Modified
            TextView lastModified = dialog.findViewById(R.id.txt_file_manager_details_mod_date);

            //Selected Count
            TextView selected = dialog.findViewById(R.id.txt_file_manager_details_selected);

            //Ok Button
            Button ok = dialog.findViewById(R.id.btn_file_manager_details_ok);
            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.show();

            if (selectedItems.size() == 1)
            {
                final FileItem item = selectedItems.get(0);

                if (!item.isDirectory())
                {

                    title.setText("Single selection");

                    name.setText("Name: " + item.documentFile.getName());

                    // With fullPath true, formatLocation keeps the whole document id and only
                    // turns colons into slashes.
                    path.setText("Location: " + formatLocation(item.documentId, true));

                    // For a file, computeSize returns the document's length, which formatSize
                    // turns into Kb, Mb or Gb.
                    size.setText("Size: " +  formatSize(computeSize(item)));

                    lastModified.setText("Mod. Date: " + new Date(item.getSize()).toString());

                    selected.setVisibility(View.GONE);

                }
                else
                {

                    title.setText("Single selection");

                    name.setText("Name: " + item.documentFile.getName());

                    path.setText("Location: " + formatLocation(item.documentId, true));

                    lastModified.setText("Mod. Date: " + new Date(item.getSize()).toString());

                    selected.setVisibility(View.VISIBLE);
                    selected.setText("Size: " +  "Loading...");

                    size.setText("Size: " +  "Loading...");

                    // The folder's direct children are counted here (listChildren does not
                    // recurse, and hidden entries are included), while the size below walks the
                    // whole tree.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            int filesCount = 0;
                            int folderCount = 0;

                            ArrayList<FileItem> files = listChildren(item, true);

                            for (FileItem fileItem : files)
                            {
                                if (fileItem.isDirectory())
                                {
                                    folderCount++;
                                }else
                                {
                                    filesCount++;
                                }
                            }

                            // The folderSize field carries the total to the UI runnable below.
                            folderSize = computeSize(item);

                            final int finalFileCount = filesCount;
                            final int finalFolderCount = folderCount;

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {

                                    selected.setText(new StringBuilder("Contains: ")
                                                    .append(finalFileCount)
                                                    .append(" file(s), ")
                                                    .append(finalFolderCount)
                                                    .append(" folder(s)").toString());

                                    size.setText(new StringBuilder("Size: ")
                                                    .append(formatSize(folderSize)).toString());


                                }
                            });
                        }

                    }).start();

                }

            }
            else if (selectedItems.size() >= 2)
            {

                title.setText("Multiple selections");

                name.setVisibility(View.GONE);

                lastModified.setVisibility(View.GONE);

                // For several items the location is the first item's folder: formatLocation with
                // fullPath false drops the last path segment.
                path.setText("Location: " + formatLocation(selectedItems.get(0).documentId, false));

                size.setText("Size: " +  "Loading...");
                selected.setText("Selected: " +  "Loading...");

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        int filesCount = 0;
                        int folderCount = 0;
                        long longSize = 0;

                        // Each item adds its computeSize, so folders are walked in full on this
                        // thread; files and folders are counted at the top level only.
                        for (FileItem fileItem : selectedItems)
                        {

                            longSize += computeSize(fileItem);

                            if (fileItem.isDirectory())
                            {
                                folderCount++;
                            }else
                            {
                                filesCount++;
                            }
                        }

                        final long finalFileSize = longSize;
                        final int finalFileCount = filesCount;
                        final int finalFolderCount = folderCount;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                size.setText(new StringBuilder("Size: ")
                                                .append(formatSize(finalFileSize)).toString());

                                selected.setText(new StringBuilder("Selected: ")
                                                .append(finalFileCount)
                                                .append(" file(s), ")
                                                .append(finalFolderCount)
                                                .append(" folder(s)").toString());

                                
                            }
                        });
                    }

                }).start();

            }

        } catch (Exception e){
            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }
    }

    // OPEN FILE AS
    public void BtnOpenAs_Click(View view) {
        try {

            // Exactly one item opens the open-as dialog and none shows a toast; two or more do
            // nothing here, since the selection handlers disable this button then.
            if (selectedItems.size() == 1) {
                openAs(selectedItems.get(0));
            }

            if (selectedItems.size() == 0) {
                runOnUiThread(new ToastTask(this, this, "No selection"));
            }

        } catch (Exception ex) {
            String message = ex.getMessage();

            runOnUiThread(new ToastTask(this, this, message));
        }

    }

    public void BtnCancel_Click(View view) {

        try {

            // At the roots list only the state is reset; inside a folder the listing is reloaded
            // as well so the rows lose their ticks.
            if (atRoot) {

                resetState();

            } else {

                resetState();

                openFolder(currentFolder);

            }

        } catch (Exception e) {
            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }
    }

    /**
     * Called when main list item is clicked.
     * Handles all user case scenarios.
     */
    @Override
    public void onItemClick(int position, View view) {

        try
        {

            // Taps are ignored while a worker task runs. The row's checkbox is found by the tag
            // "FMItemCB" plus the position, so the adapter has to tag it that way inside the view
            // it passes.
            if (!processing)
            {

                final FileItem item = items.get(position);

                final CheckBox fileBox = view.findViewWithTag("FMItemCB" + position);

                // In selection mode a tap toggles the item in selectedItems and its checkbox
                // together.
                if (selectionMode)
                {
                    if (!selectedItems.contains(item))
                    {
                        selectedItems.add(item);

                        fileBox.setChecked(true);

                    }
                    else
                    {
                        selectedItems.remove(item);

                        fileBox.setChecked(false);

                    }

                    String counterValue = String.format("%01d", selectedItems.size());
                    counterView.setText(counterValue);
                }

                else
                {

                    // Outside selection mode a file opens through ACTION_VIEW with the provider's
                    // mime type and a read grant; if that throws, for example when no app handles
                    // the type, the open-as dialog is offered instead.
                    if (!item.isDirectory())
                    {
                        try
                        {

                            Uri fileUri = item.uri;

                            ContentResolver cR = getContentResolver();

                            String type = cR.getType(fileUri);

                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_TITLE, "FileOps");
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, type);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(intent);

                        } catch (Exception ex)
                        {

                            openAs(item);

                        }
                    }
                    else
                    {
                        // A folder opens only when its row is not ticked.
                        if (!fileBox.isChecked())
                        {
                            openFolder(item);
                        }
                    }

                }


                // Action & Counter Layout
                if (selectedItems.size() > 0)
                {
                    // While a move or copy waits for paste, ticking more items does not bring the
                    // action bar back.
                    if (!moving && !copying)
                    {
                        actionsLayout.setVisibility(View.VISIBLE);
                        counterLayout.setVisibility(View.VISIBLE);

                        defaultParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                        mainList.setLayoutParams(defaultParams);

                        selectionMode = true;
                    }
                }

                else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, 0);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = false;
                }

                // Rename and open-as need a single item, so two or more disable them and draw them
                // red; share is left to updateCounterButtons here.
                if (selectedItems.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }

                else if (selectedItems.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }


                // Runs last so its folder checks override the button states set above; for
                // example, one ticked folder disables open-as even though the single-item branch
                // enabled it.
                this.updateCounterButtons();

            }

        } catch (Exception e)
        {
            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }
    }

    /**
     * Called when main list item is long clicked.
     * Selects item individually.
     */
    @Override
    public void onItemLongClick(int position, View view)
    {
        try
        {
            // A long press always ticks and never unticks: the checkbox is set and the item added
            // if it is not already listed.
            if (!processing)
            {
                final FileItem item = items.get(position);

                CheckBox fileBox = view.findViewWithTag("FMItemCB" + position);
                fileBox.setChecked(true);

                if (!selectedItems.contains(item))
                {
                    selectedItems.add(item);
                }

                String counterValue = String.format("%01d", selectedItems.size());
                counterView.setText(counterValue);

                // Action & Counter Layout
                if (selectedItems.size() > 0)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = true;

                } else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, 0);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = false;
                }

                // Unlike a plain tap, two or more items also disable share here, and
                // updateCounterButtons then turns share back on when none of them is a folder.
                // Example: two ticked files end with share enabled, while a file and a folder end
                // with it disabled.
                if (selectedItems.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    shareButton.setEnabled(false);
                    shareButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }

                else if (selectedItems.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    shareButton.setEnabled(true);
                    shareButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }

                this.updateCounterButtons();
            }

        } catch (Exception e){

            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));

        }
    }

    /**
     * Called only when main list item is checked
     * Selects item individually.
     */
    @Override
    public void onItemCheck(int position, View view)
    {

        try
        {
            if (!processing)
            {
                final FileItem item = items.get(position);

                CheckBox fileBox = view.findViewWithTag("FMItemCB" + position);

                // A checked box adds the item, or removes it if it was already listed; an
                // unchecked box always removes it, and removing an item that is not listed changes
                // nothing.
                if (fileBox.isChecked())
                {
                    if (!selectedItems.contains(item))
                    {
                        selectedItems.add(item);
                    }
                    else
                    {
                        selectedItems.remove(item);
                    }

                } else
                {
                    selectedItems.remove(item);
                }

                String counterValue = String.format("%01d", selectedItems.size());
                counterView.setText(counterValue);

                // Action & Counter Layout
                if (selectedItems.size() > 0)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = true;

                }

                else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, 0);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = false;
                }

                if (selectedItems.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }

                else if (selectedItems.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }

                this.updateCounterButtons();

            }

        } catch (Exception e){

                String message = e.getMessage();

                runOnUiThread(new ToastTask(FileManActivity.this, this, message));

        }
    }

    /**
     * Called when the sorter dialog has sorted the list.
     */
    @Override
    public void onSorted(ArrayList<FileItem> list)
    {
        // The list argument is not read; SorterDialog was given items itself, and this call
        // redraws the adapter over that list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when root list item is clicked.
     * Loads selected root folder.
     */
    @Override
    public void onRootItemClick(int position, View view)
    {
        try
        {
            // Root positions index items, which holds the roots while the roots list is shown. The
            // home crumb's listener is set again on every root tap.
            final FileItem item = items.get(position);

            //Home breadcrumb returns to the storage roots
            breadcrumbHome = findViewById(R.id.file_manager_breadcrumb_home);
            breadcrumbHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!loading)
                    {
                        if (processing)
                        {
                            showCancelProcessingDialog();
                        }
                        else
                        {

                            clearSelectionState(FileManActivity.this);

                            selectAllButton.setEnabled(false);

                            // index is the home crumb's position, normally 0, and lastIndex the
                            // number of crumbs after it. Example: home, root, A, B gives 4 - 0 - 1
                            // = 3, so removeViews(1, 3) leaves only home.
                            final int index = ((LinearLayout) view.getParent()).indexOfChild((view));

                            final int lastIndex = breadcrumbBar.getChildCount() - index - 1;

                            loadRoots();

                            if (lastIndex > 0)
                            {
                                breadcrumbBar.removeViews(index + 1, lastIndex);
                            }

                            selectStorageItem.setVisible(true);
                            sortItem.setVisible(false);

                            createFileItem.setEnabled(false);
                            createFolderItem.setEnabled(false);
                        }

                    }

                }
            });

            // onBackPressed compares currentFolder with rootItem to know when back should return
            // to the roots list.
            rootItem = item;

            // addBreadcrumb adds the root's crumb after home; openFolder below adds none for the
            // root itself, because its ancestor walk stops at the parentless item.
            addBreadcrumb(item);

            selectStorageItem.setVisible(false);
            sortItem.setVisible(true);

            createFileItem.setEnabled(true);
            createFolderItem.setEnabled(true);

            openFolder(item);

        } catch (Exception e){

            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));


        }
    }

    /**
     * Called when 'Select All' is clicked.
     * Selects all items in selected folder.
     */
    public void BtnCounterLayoutSelectAll_Click(View view) {

        try
        {
            // Select all acts only when something is already ticked: it rebuilds selectedItems
            // from every shown item, marks each one selected for the adapter and redraws. With
            // nothing ticked it falls through to hiding the bars.
            if (selectedItems.size() > 0) {

                selectedItems.clear();

                for (int i = 0; i < items.size(); i++) {

                    final FileItem item = items.get(i);

                    // After the clear, contains only stops an item listed twice in items from
                    // being added twice.
                    if (!selectedItems.contains(item)) {

                        item.selected = true;

                        selectedItems.add(item);

                    }

                }

                adapter.notifyDataSetChanged();
            }

            String counterValue = String.format("%01d", selectedItems.size());
            counterView.setText(counterValue);

            // Action & Counter Layout
            if (selectedItems.size() > 0)
            {
                if (!moving && !copying)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);

                    defaultParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainList.setLayoutParams(defaultParams);

                    selectionMode = true;
                }

            }

            else
            {
                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);

                defaultParams.addRule(RelativeLayout.ABOVE, 0);
                mainList.setLayoutParams(defaultParams);

                selectionMode = false;
            }

            if (selectedItems.size() >= 2)
            {
                renameButton.setEnabled(false);
                renameButton.setTextColor(Color.RED);
                shareButton.setEnabled(false);
                shareButton.setTextColor(Color.RED);
                openAsButton.setEnabled(false);
                openAsButton.setTextColor(Color.RED);
            }

            else if (selectedItems.size() == 1)
            {
                renameButton.setEnabled(true);
                renameButton.setTextColor(Color.WHITE);
                shareButton.setEnabled(true);
                shareButton.setTextColor(Color.WHITE);
                openAsButton.setEnabled(true);
                openAsButton.setTextColor(Color.WHITE);
            }

            this.updateCounterButtons();

        } catch (Exception e){

            String message = e.getMessage();

            runOnUiThread(new ToastTask(FileManActivity.this, this, message));
        }

    }

    /**
     * Clears any selection state, unless a copy or move is pending.
     */
    public static void clearSelectionState(FileManActivity fileManActivity){
        // With no pending copy or move it resets like resetState but keeps sourceItem; while a
        // paste is pending it only hides the action and counter bars, so the paste bar, pasteList
        // and selectedItems survive the navigation that calls it.
        if (!fileManActivity.copying && !fileManActivity.moving)
        {
            fileManActivity.actionsLayout.setVisibility(View.INVISIBLE);
            fileManActivity.pasteLayout.setVisibility(View.INVISIBLE);
            fileManActivity.counterLayout.setVisibility(View.INVISIBLE);

            fileManActivity.progressBar.setProgress(0);
            fileManActivity.progressLayout.setVisibility(View.INVISIBLE);
            Glide.with(fileManActivity).clear(fileManActivity.fileImage);

            fileManActivity.pendingAction = "";
            fileManActivity.selectionMode = false;
            fileManActivity.moving = false;
            fileManActivity.copying = false;
            fileManActivity.processing = false;

            fileManActivity.selectedItems.clear();
            fileManActivity.pasteList.clear();
            fileManActivity.conflicts.clear();

            fileManActivity.defaultParams.addRule(RelativeLayout.ABOVE, 0);
            fileManActivity.mainList.setLayoutParams(fileManActivity.defaultParams);

        }

        else
        {
            fileManActivity.actionsLayout.setVisibility(View.INVISIBLE);
            fileManActivity.counterLayout.setVisibility(View.INVISIBLE);

        }
    }

    // COPY FILE(S) LOGIC
    public void BtnCopyFiles_Click(View view) {

        // Same steps as BtnMoveFiles_Click with copying and "CopyDimFiles"; the source folder is
        // kept in sourceItem so that pasting back into it is refused.
        selectionMode = false;
        copying = true;

        actionsLayout.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);

        defaultParams.addRule(RelativeLayout.ABOVE, 0);
        mainList.setLayoutParams(defaultParams);

        pasteLayout.setVisibility(View.VISIBLE);
        pasteParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_action_paste);
        mainList.setLayoutParams(pasteParams);

        sourceItem = currentFolder;
        pendingAction = "CopyDimFiles";
    }

    /**
     * Lists parent's children without touching the breadcrumbs; back and crumb taps trim the bar
     * themselves and then call it. It must be called on the UI thread with an adapter already set
     * on recyclerView. The query and pairing run on a new thread, and the UI step swaps in a new
     * FileItemAdapter and clears loading.
     */
    public final void loadFolder(final FileItem parent) {

        noItemsLayout.setVisibility(View.INVISIBLE);

        loading = true;
        atRoot = false;

        selectAllButton.setEnabled(true);

        items.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        loadedItems.clear();

        currentFolder = parent;

        final Uri rootUri = parent.uri;

        /*Process Folder Contents*/
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {

                    //Get ContentResolver for easy access to the files of the folder
                    ContentResolver resolver = FileManActivity.this.getContentResolver();

                    //Build the children uri from the document id, falling back to the tree document id
                    Uri childrenUri;
                    try
                    {

                        // A document uri built by buildDocumentUriUsingTree carries a document id;
                        // a bare tree uri, as roots from loadRoots are, makes getDocumentId throw,
                        // and the tree's own document id is used instead.
                        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                                DocumentsContract.getDocumentId(rootUri));

                    }
                    catch (Exception ex)
                    {
                        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                                DocumentsContract.getTreeDocumentId(rootUri));

                    }

                    //Parameters of the cursor
                    Cursor cur = null;

                    try
                    {
                        cur = resolver.query(childrenUri, documentProjection, null, null, null);

                        // A null cursor throws from requireNonNull and is logged like any other
                        // query failure; the listing then goes on with the rows read so far.
                        while (Objects.requireNonNull(cur).moveToNext())
                        {

                            final String docId = cur.getString(0);

                            final String mimeType = cur.getString(1);

                            final String displayName = cur.getString(2);

                            final String lastModified = cur.getString(3);

                            final String size = cur.getString(5);

                            final Uri uri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);

                            final FileItem item = new FileItem(docId, mimeType, displayName, size, lastModified,
                                    uri, currentFolder, null);

                            loadedItems.add(item);

                        }

                    } catch (Exception e)
                    {
                        //Failed to open content
                        Log.w("FileManActivity", "Failed query: " + e);

                    }

                    finally
                    {

                        if (cur != null)
                        {
                            cur.close();
                        }

                    }

                    //Add to list each folder or file
                    DocumentFile[] allTargets;

                    int index = 0;

                    // Rows are paired with listFiles entries by position, so the nth row gets the
                    // nth DocumentFile; a listFiles array shorter than the rows read throws
                    // ArrayIndexOutOfBoundsException, which the outer catch turns into a toast
                    // with loading cleared.
                    allTargets = currentFolder.documentFile.listFiles();

                    for (FileItem item : loadedItems)
                    {
                        item.documentFile = allTargets[index];
                        index++;
                    }

                    // Built apart from items, which the shown adapter reads; items changes only on
                    // the UI thread.
                    final ArrayList<FileItem> listed = new ArrayList<>();

                    // Hidden entries are dropped unless showHidden is set. Preferences are then
                    // reread so sort settings changed since onCreate apply, and the list is sorted
                    // twice: Collections.sort is stable, so the folder-first pass keeps the
                    // sort-key order within folders and within files.
                    for (FileItem item : loadedItems)
                    {
                        //Skip hidden files
                        if (!showHidden)
                        {
                            if (!item.isHidden())
                            {
                                listed.add(item);
                            }

                        }

                        else
                        {
                            listed.add(item);
                        }
                    }

                    //Load Preferences
                    loadPreferences();

                    //Sort
                    Collections.sort(listed, new SorterDialog.SortKeyComparator(sortBy));

                    //Then sort by folder first
                    Collections.sort(listed, new SorterDialog.FolderFirstComparator(sortOrder));

                    //Adapter setup

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // Runs on the UI thread: items is refilled and a new adapter built
                            // over it, and loading is cleared only here or in the catch, so back
                            // and crumb taps wait for this step.
                            items.addAll(listed);
                            adapter = new FileItemAdapter(FileManActivity.this, items, FileManActivity.this, true, showThumbnails);
                            recyclerView.setAdapter(adapter);
                            loading = false;

                            if (items.isEmpty())
                            {
                                noItemsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }
                catch (Exception e)
                {
                    // On failure loading is cleared from the listing thread and the list stays
                    // empty.
                    loading = false;
                    showMessage(FileManActivity.this, FileManActivity.this, e.getMessage());
                }
            }

        }).start();
    }


    /**
     * Adds a crumb for a root item. The tag is the item's uri plus a fixed suffix, and a crumb
     * with an equal tag is not added twice, though the click listener is attached either way.
     * onRootItemClick is its only caller, so each crumb it makes belongs to rootItem.
     */
    public final void addBreadcrumb(FileItem item) {

        TextView tv = new TextView(FileManActivity.this);

        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(item.documentFile.getName() + " / ");
        tv.setTextColor(breadCrumbsTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(4, 4, 4, 4);

        tv.setTag(item.uri + "Alis_Tag");

        if (breadcrumbBar.findViewWithTag(item.uri + "Alis_Tag") == null){
            breadcrumbBar.addView(tv);
        }

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!loading) {

                    if (processing){

                        showCancelProcessingDialog();

                    } else {

                        // Tapping this crumb with crumbs after it clears the selection unless a
                        // paste is pending, lists rootItem and removes the later crumbs; tapping
                        // it as the last crumb does nothing. Example: home, root, A with the root
                        // crumb tapped gives index 1 and lastIndex 3 - 1 - 1 = 1, so
                        // removeViews(2, 1) drops A.
                        final int index = ((LinearLayout) v.getParent()).indexOfChild((v));

                        final int lastIndex = breadcrumbBar.getChildCount() - index - 1;

                        if (lastIndex > 0) {

                            clearSelectionState(FileManActivity.this);

                            loadFolder(rootItem);

                            breadcrumbBar.removeViews(index + 1, lastIndex);

                        }
                    }

                }
            }
        });


    }

    /**
     * Synchronous form of the folder listing for any folder: one level of children, each paired by
     * position with source.documentFile.listFiles(), hidden entries kept only when includeHidden
     * is true. It blocks on the provider, so the details and size code call it from background
     * threads; query failures become toasts through showMessage and leave the rows read so far.
     */
    public ArrayList<FileItem> listChildren(FileItem source, boolean includeHidden){

        //Same listing logic as openFolder, for any given folder item

        //List for new items
        ArrayList<FileItem> loadedItems = new ArrayList<>();

        ArrayList<FileItem> returnItems = new ArrayList<>();

        //The root
        Uri rootUri = source.uri;

        //Get ContentResolver for easy access to the files of the folder
        ContentResolver resolver = this.getContentResolver();

        //Build the children uri from the document id, falling back to the tree document id
        Uri childrenUri;
        try
        {

            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                    DocumentsContract.getDocumentId(rootUri));

        }
        catch (Exception ex)
        {
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                    DocumentsContract.getTreeDocumentId(rootUri));

        }

        //Parameters of the cursor
        Cursor cur = null;

        try
        {
            cur = resolver.query(childrenUri, documentProjection, null, null, null);

            while (Objects.requireNonNull(cur).moveToNext())
            {

                final String docId = cur.getString(0);

                final String mimeType = cur.getString(1);

                final String displayName = cur.getString(2);

                final String lastModified = cur.getString(3);

                final String size = cur.getString(5);

                final Uri uri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);

                final FileItem item = new FileItem(docId, mimeType, displayName, size, lastModified,
                        uri, source, null);

                loadedItems.add(item);

            }

        } catch (Exception e)
        {
            //Failed to open content (toast posted: this also runs on background threads)
            showMessage(FileManActivity.this, FileManActivity.this, "Failed query: " + e.getMessage());

        }

        finally
        {

            if (cur != null)
            {
                cur.close();
            }

        }

        //Add to list each folder or file
        DocumentFile[] allNodes;

        int index = 0;

        // Same positional pairing as the folder listings; more rows than listFiles entries throws
        // ArrayIndexOutOfBoundsException out to the caller.
        allNodes = source.documentFile.listFiles();

        for (FileItem item : loadedItems)
        {
            item.documentFile = allNodes[index];
            index++;
        }

        for (FileItem item : loadedItems)
        {

            //Skip hidden files unless requested
            if (includeHidden)
            {
                returnItems.add(item);

            }

            else
            {
                if (!item.isHidden())
                {
                    returnItems.add(item);
                }

            }
        }

        return returnItems;
    }
    
    /**
     * Returns 0 for null or when d() is false. A file's size comes from documentFile.i(); a folder
     * is walked breadth first, summing each child's size text (held in path).
     */
    public long computeSize(FileItem item)
    {

        long size = 0;

        if (item != null && item.documentFile.exists())
        {
            if (!item.isDirectory())
            {
                size = item.documentFile.length();

            } else
            {

                // Breadth-first walk. Example: a folder holding a 10-byte file and a subfolder
                // with a 20-byte file adds 10 on the first pass and queues the subfolder, then
                // adds 20 on the second, returning 30. An empty or vanished folder adds nothing.
                final LinkedList<FileItem> queue = new LinkedList<>();

                queue.add(item);

                while (!queue.isEmpty())
                {
                    final FileItem fileItem = queue.remove(0);

                    if (fileItem.documentFile.exists())
                    {

                        final ArrayList<FileItem> children = listChildren(fileItem, true);

                        if (children.size() == 0)
                        {
                            continue;
                        }

                        for (FileItem child : children)
                        {

                            // path holds the size column as a decimal string; null or non-numeric
                            // text throws NumberFormatException out of this method. Folder entries
                            // add nothing themselves (providers may report no size for them).
                            if (!child.isDirectory())
                            {
                                size += Long.parseLong(child.path);
                            }

                            if (child.isDirectory())
                            {
                                queue.add(child);
                            }

                        }

                    }

                }

            }

        }

        return size;
    }

    /**
     * Shows the saved tree uris as roots. With none saved it shows the empty overlay and sends the
     * user to the picker, through the tutorial if enabled, and leaves the adapter as it was.
     * Otherwise each uri becomes a FileItem with a null parent and a tree DocumentFile, and whole
     * volumes also get their capacity read through fstatvfs.
     */
    public final void loadRoots()
    {

        atRoot = true;

        items.clear();

        noItemsLayout.setVisibility(View.INVISIBLE);

        Set<String> storageDevices = getSharedPreferences("sharedPrefs", MODE_PRIVATE).getStringSet("Storage_Devices", null);

        if (storageDevices == null)
        {

            if (items.isEmpty())
            {
                noItemsLayout.setVisibility(View.VISIBLE);
            }

            if (showTutorial) {

                showSafTutorial();

            } else {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);

            }

        }

        else {

            try {

                for (String storageDevice : storageDevices) {

                    DocumentFile root = DocumentFile.fromTreeUri(FileManActivity.this,
                            Uri.parse(storageDevice));

                    FileItem item;

                    // Tree uris whose encoded document id ends in a colon (%3A) are whole volumes,
                    // so only those are measured.
                    if (storageDevice.endsWith("%3A")) {

                        final Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(storageDevice),
                                DocumentsContract.getTreeDocumentId(Uri.parse(storageDevice)));

                        long availableStorage = 0;
                        long totalStorage = 0;

                        // The descriptor is opened on the volume's root document and closed by
                        // try-with-resources. Total space is f_blocks times f_bsize and free space
                        // f_bavail times f_bsize; for example, 1,000,000 blocks of 4096 bytes with
                        // 250,000 available give 4,096,000,000 total and 1,024,000,000 free.
                        try (ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r")) {

                            StructStatVfs stat = Os.fstatvfs(pfd.getFileDescriptor());

                            long count = stat.f_blocks;

                            long availableCount = stat.f_bavail;

                            long blockSize = stat.f_bsize;

                            totalStorage = (count * blockSize);

                            availableStorage = (availableCount * blockSize);

                        } catch (IOException | ErrnoException ex) {

                            // A failed stat leaves both figures at 0 and only toasts; the root is
                            // still listed.
                            Toast.makeText(FileManActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                        item = new FileItem(null, null, null, null, null,
                                Uri.parse(storageDevice), null, root);

                        // For volume roots lastModified carries the total bytes and size the used
                        // bytes, total minus free, which is 3,072,000,000 in the example above.
                        item.lastModified = totalStorage;

                        item.size = (totalStorage - availableStorage);

                    }

                    else {

                        item = new FileItem(null, null, null, null, null,
                                Uri.parse(storageDevice), null, root);
                    }

                    items.add(item);

                }

                Collections.sort(items, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {

                        String str1 = o1.documentFile.getName();
                        String str2 = o2.documentFile.getName();

                        return str1.toLowerCase(Locale.getDefault()).compareTo(str2.toLowerCase(Locale.getDefault()));

                    }
                });

                if (items.isEmpty()) {
                    noItemsLayout.setVisibility(View.VISIBLE);
                }

                // Whole volumes (uris ending with "%3A") first
                Collections.sort(items, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {

                        // Volumes map to 0 and other trees to 1; Collections.sort is stable, so
                        // the name order from the first sort survives within each group.
                        return  (o1.uri.toString().endsWith("%3A") ? 0 : 1) -
                                (o2.uri.toString().endsWith("%3A") ? 0 : 1);

                    }
                });

                rootAdapter = new RootItemAdapter(FileManActivity.this, items, FileManActivity.this, true);
                recyclerView.setAdapter(rootAdapter);

                if (items.isEmpty()) {
                    noItemsLayout.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // Any failure, such as an unparsable saved uri, skips setting the roots adapter
                // and shows a long toast asking the user to pick a root again.
                Toast.makeText(FileManActivity.this,
                        "Invalid root path detected, Please revert back to default settings and re-launch Manager to select a root point again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Name clashes are found with findFile on the target, one provider lookup per item, and
     * folders and files are checked the same way. Clashing items are appended to the conflicts
     * field, which only resetState and clearSelectionState empty, and the rest are returned in
     * selection order.
     */
    public final ArrayList<FileItem> splitConflicts(ArrayList<FileItem> selectedItems, FileItem target) {

        ArrayList<FileItem> splitList = new ArrayList<>();

        // splitList holds the source items that don't already exist in the target.
        for (FileItem item : selectedItems)
        {
            if (item.isDirectory())
            {
                if (target.documentFile.findFile(item.name) != null) {

                    conflicts.add(item);

                } else {
                    splitList.add(item);
                }

            } else {

                if (target.documentFile.findFile(item.name) != null) {

                    conflicts.add(item);

                } else {
                    splitList.add(item);
                }

            }

        }

        return splitList;

    }

    /**
     * Opens parent: rebuilds the path crumbs, then lists its children as loadFolder does, except
     * that query failures are toasted instead of logged. It runs on the UI thread and needs an
     * adapter already set on recyclerView.
     */
    public void openFolder(final FileItem parent) {

        noItemsLayout.setVisibility(View.INVISIBLE);

        loading = true;
        atRoot = false;

        selectAllButton.setEnabled(true);

        items.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        loadedItems.clear();

        currentFolder = parent;

        final FileItem folder = parent;

        FileItem current = parent;

        // Walks up from parent and stops at the item with no parent, so the root never enters
        // pathMap; its crumb comes from addBreadcrumb. Keys are uri strings, so each folder
        // appears once.
        while (current.parent != null) {

            pathMap.put(current.uri.toString(), current);

            current = current.parent;

        }

        List<Map.Entry<String, FileItem>> tempList = new ArrayList<>(pathMap.entrySet());

        // The iterator starts past the last entry and walks backwards, turning the child-first
        // order into root-first. Example: opening B inside A inside the root gives pathMap B, A
        // and orderedPathMap A, B.
        ListIterator<Map.Entry<String, FileItem>> iter = tempList.listIterator(pathMap.size());

        while (iter.hasPrevious()) {
            Map.Entry<String, FileItem> entry = iter.previous();
            orderedPathMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, FileItem> entry : orderedPathMap.entrySet()) {

            TextView render = new TextView(FileManActivity.this);

            render.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            render.setText(entry.getValue().name + " / ");

            render.setTextColor(breadCrumbsTextColor);
            render.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            render.setTypeface(Typeface.DEFAULT_BOLD);
            render.setPadding(4, 4, 4, 4);

            // Crumbs are tagged with the FileItem itself, and a crumb is added only when no view
            // with an equal tag is in the bar, so reopening a folder does not repeat its
            // ancestors; the listener is set even when the new view is not added.
            render.setTag(entry.getValue());

            if (breadcrumbBar.findViewWithTag(entry.getValue()) == null) {
                breadcrumbBar.addView(render);
            }

            render.setOnClickListener(new TrimChildClickListener(FileManActivity.this, render));

        }

        // Both maps are cleared so the next openFolder starts from empty maps.
        pathMap.clear();
        orderedPathMap.clear();

        final Uri rootUri = folder.uri;

        /*Process Folder Contents*/
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    //Get ContentResolver for easy access to the files of the folder
                    ContentResolver resolver = getContentResolver();

                    //Build the children uri from the document id, falling back to the tree document id
                    Uri childrenUri;

                    try {

                        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                                DocumentsContract.getDocumentId(rootUri));

                    } catch (Exception ex) {

                        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                                DocumentsContract.getTreeDocumentId(rootUri));

                    }

                    //Parameters of the cursor
                    Cursor cur = null;

                    try {

                        cur = resolver.query(childrenUri, documentProjection, null, null, null);

                        while (Objects.requireNonNull(cur).moveToNext()) {

                            final String docId = cur.getString(0);

                            final String mimeType = cur.getString(1);

                            final String displayName = cur.getString(2);

                            final String lastModified = cur.getString(3);

                            final String flags = cur.getString(4);

                            final String size = cur.getString(5);

                            final Uri uri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);

                            final FileItem item = new FileItem(docId, mimeType, displayName, size, lastModified,
                                    uri, currentFolder, null);

                            loadedItems.add(item);

                        }

                    } catch (Exception e) {

                        //Failed to open content
                        showMessage(FileManActivity.this, FileManActivity.this, e.getMessage());

                    } finally {

                        if (cur != null) {
                            cur.close();
                        }
                    }

                    //Add to list each folder or file
                    DocumentFile[] allTargets;

                    int index = 0;

                    // Paired with the listFiles entries by position, as in loadFolder.
                    allTargets = currentFolder.documentFile.listFiles();

                    for (FileItem item : loadedItems) {

                        item.documentFile = allTargets[index];
                        index++;

                    }

                    // Built apart from items, which the shown adapter reads; items changes only on
                    // the UI thread.
                    final ArrayList<FileItem> listed = new ArrayList<>();

                    for (FileItem item : loadedItems) {

                        //Skip hidden files
                        if (!showHidden) {

                            if (!item.isHidden()) {

                                listed.add(item);

                            }

                        } else {

                            listed.add(item);

                        }
                    }

                    //Load Preferences
                    loadPreferences();

                    //Sort
                    Collections.sort(listed, new SorterDialog.SortKeyComparator(sortBy));

                    //Then sort by folder first
                    Collections.sort(listed, new SorterDialog.FolderFirstComparator(sortOrder));

                    //Adapter setup
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // As in loadFolder, the UI step refills items, swaps in a new adapter
                            // and clears loading.
                            items.addAll(listed);

                            adapter = new FileItemAdapter(FileManActivity.this, items, FileManActivity.this, true, showThumbnails);
                            recyclerView.setAdapter(adapter);
                            loading = false;

                            if (items.isEmpty()) {
                                noItemsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } catch (Exception e) {
                    loading = false;
                    showMessage(FileManActivity.this, FileManActivity.this, e.getMessage());
                }
            }

        }).start();
    }

    /**
     * Defaults apply when a key is missing: tutorial on, hidden files off, thumbnails on, sort
     * "Name_Ascending" and folder order "Ascending". Called from onCreate and from the listing
     * threads just before sorting.
     */
    public final void loadPreferences(){

        this.showTutorial = this.prefs.getBoolean("SAF_Tutorial_Dialog", true);

        this.showHidden = this.prefs.getBoolean("Show_Hid_Files", false);

        this.showThumbnails = this.prefs.getBoolean("Show_File_Thumbnail", true);

        this.sortBy = this.prefs.getString("Sort_By_Order", "Name_Ascending");

        this.sortOrder = this.prefs.getString("File_Folder_Order", "Ascending");

    }

    /**
     * Offers a fixed set of viewers for one item. Each button dismisses the dialog and starts an
     * activity for the item's uri; the text button opens TextEditorActivity, and the others send
     * ACTION_VIEW with a read grant and a fixed or resolved mime type.
     */
    public final void openAs(final FileItem item){
        try{

            final Uri itemUri = item.uri;

            //Dialog Layout
            final Dialog dialog = new Dialog(FileManActivity.this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_open_as);
            dialog.setCanceledOnTouchOutside(false);

            //Text Editor Button
            Button text = dialog.findViewById(R.id.btn_open_as_text);
            text.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    dialog.dismiss();

                    // Files with the ".txt" extension may be up to 300 * 1024 = 307,200 bytes,
                    // shown as "300.00 Kb"; any other file opened as text may be up to 100 * 1024
                    // = 102,400 bytes, shown as "100.00 Kb". Larger files only get a toast.
                    if (item.getExtension().equals(".txt"))
                    {
                        if (item.documentFile.length() > (long)300 * 1024)
                        {

                            showMessage(FileManActivity.this, FileManActivity.this, new StringBuilder("Maximum file size for TXT files is ").append(formatSize((long)300 * 1024)).toString());
                            return;
                        }

                        // The editor receives the uri as a string plus the name, size text and
                        // mime type under the SAFFile extras.
                        Intent intent = new Intent(FileManActivity.this, TextEditorActivity.class);
                        intent.putExtra("SAFFileUri", itemUri.toString());
                        intent.putExtra("SAFFileName", item.name);
                        intent.putExtra("SAFFileSize", item.sizeText);
                        intent.putExtra("SAFFileType", item.mimeType);

                        startActivity(intent);
                    }

                    else
                    {
                        if (item.documentFile.length() > (long)100 * 1024)
                        {
                            showMessage(FileManActivity.this, FileManActivity.this, new StringBuilder("Maximum file size is ").append(formatSize((long)100 * 1024)).toString());
                            return;
                        }

                        Intent intent = new Intent(FileManActivity.this, TextEditorActivity.class);
                        intent.putExtra("SAFFileUri", itemUri.toString());
                        intent.putExtra("SAFFileName", item.name);
                        intent.putExtra("SAFFileSize", item.sizeText);
                        intent.putExtra("SAFFileType", item.mimeType);
                        startActivity(intent);
                    }
                }
            });

            //HTML Preview Button
            Button html = dialog.findViewById(R.id.btn_open_as_html);
            html.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TITLE, "HTML Viewer");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(itemUri, "text/html");

                    startActivity(intent);
                }
            });

            //Image Preview Button
            Button image = dialog.findViewById(R.id.btn_open_as_image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TITLE, "Image Viewer");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(itemUri, "image/*");

                    startActivity(intent);
                }
            });

            //Audio Preview Button
            Button audio = dialog.findViewById(R.id.btn_open_as_audio);
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TITLE, "Audio Player");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(itemUri, "audio/*");

                    startActivity(intent);
                }
            });

            //Video Preview Button
            Button video = dialog.findViewById(R.id.btn_open_as_video);
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TITLE, "Video Player");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(itemUri, "video/*");

                    startActivity(intent);
                }
            });

            //Auto Select Button
            Button auto = dialog.findViewById(R.id.btn_open_as_auto_select);
            auto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    try{

                        // The type is resolved by the provider at tap time; a failure to start,
                        // such as no matching app, becomes the toast below.
                        String contentType = getContentResolver().getType(itemUri);

                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_TITLE, "FileOps");
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(itemUri, contentType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    } catch (Exception ex){
                        showMessage(FileManActivity.this, FileManActivity.this, "Could not find external app to open file, You might need to install an app to open it");
                    }

                }
            });

            dialog.show();

        }catch (Exception ex){
            String message = ex.getMessage();
            runOnUiThread(new ToastTask(this, this, message));
        }
    }

    /**
     * Written by the details thread for a single folder and read by that thread's UI runnable.
     */
    public long folderSize = 0;

    /**
     * Turns a document id into a display path by replacing every colon with a slash. With fullPath
     * false the last segment is dropped first: "primary:Download/a.txt" becomes
     * "primary/Download", and "primary:a.txt" with no slash keeps the part before the colon,
     * "primary". An id with neither character makes substring throw, which the details handler
     * catches.
     */
    public final String formatLocation(String str, boolean fullPath){

        if (!fullPath){

            int index = str.lastIndexOf("/");

            if (index != -1){

                str = str.substring(0, index);

            } else {

                index = str.indexOf(":");

                str = str.substring(0, index);

            }

        }

        return str.replace(":", "/");

    }

    /**
     * Scales by powers of 1024 with two decimals, comparing against float limits. Examples: 1536
     * gives "1.50 Kb", 2,500,000 gives "2.38 Mb" and 3,221,225,472 gives "3.00 Gb". Sizes under 1
     * KiB still print in Kb (512 gives "0.50 Kb"), and 1 TiB or more returns an empty string.
     */
    public final String formatSize(long size){

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (size < 1048576.0f)
        {
            return decimalFormat.format(size / 1024.0f) + " Kb";
        }

        else if (size < (1073741824.0f))
        {
            return decimalFormat.format(size / 1048576.0f) + " Mb";
        }

        else if (size < (1099511627776.0f))
        {
            return decimalFormat.format(size / 1073741824.0f) + " Gb";
        }

        else {

            return "";

        }

    }


    /**
     * Adjusts share, details and open-as by how many ticked items are folders. No folders: share
     * and details on, open-as left as the caller set it. One folder: share off, details on. Two or
     * more: share and details off. Any folder turns open-as off; for example, a ticked file and
     * folder give share off, details on, open-as off.
     */
    public final void updateCounterButtons()
    {

        int folderCount = 0;

        for (FileItem item : selectedItems)
        {
            if (item.isDirectory())
            {
                folderCount++;
            }
        }

        if (folderCount == 1)
        {
            shareButton.setEnabled(false);
            shareButton.setTextColor(Color.RED);

            detailsButton.setEnabled(true);
            detailsButton.setTextColor(Color.WHITE);

        } else if (folderCount >= 2)
        {
            shareButton.setEnabled(false);
            shareButton.setTextColor(Color.RED);

            detailsButton.setEnabled(false);
            detailsButton.setTextColor(Color.RED);

        } else {

            shareButton.setEnabled(true);
            shareButton.setTextColor(Color.WHITE);

            detailsButton.setEnabled(true);
            detailsButton.setTextColor(Color.WHITE);

            return;

        }

        openAsButton.setEnabled(false);
        openAsButton.setTextColor(Color.RED);
    }


    /**
     * Returns the activity to plain browsing: bars and progress view hidden, the loading animation
     * cleared, every flag and list emptied and sourceItem dropped. It does not reload, so callers
     * inside a folder follow it with openFolder.
     */
    public final void resetState()
    {

        this.actionsLayout.setVisibility(View.INVISIBLE);
        this.pasteLayout.setVisibility(View.INVISIBLE);
        this.counterLayout.setVisibility(View.INVISIBLE);

        this.progressBar.setProgress(0);
        this.progressLayout.setVisibility(View.INVISIBLE);
        Glide.with(this).clear(this.fileImage);

        this.pendingAction = "";

        this.selectionMode = false;
        this.moving = false;
        this.copying = false;
        this.processing = false;


        this.selectedItems.clear();
        this.pasteList.clear();
        this.conflicts.clear();


        this.sourceItem = null;

        this.defaultParams.addRule(RelativeLayout.ABOVE, 0);
        this.mainList.setLayoutParams(defaultParams);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quit() stops the worker looper and drops tasks that have not started; a task already
        // running continues to its end.
        workerThread.quit();

    }

    /**
     * Terminate only clears processing: the tasks see it before their next top-level item, stop
     * there, and then reset and list as usual, while the item in progress, a whole folder tree
     * included, runs to its end.
     */
    public final void showCancelProcessingDialog(){

        //Dialog Layout
        final Dialog dialog = new Dialog(FileManActivity.this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_file_manager_cancel_processing);

        Button terminateButton = dialog.findViewById(R.id.btn_file_manager_cancel_processing_terminate);
        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                processing = false;
                dialog.dismiss();

                showMessage(FileManActivity.this, FileManActivity.this, "Process is being terminated");


            }
        });

        Button cancelButton = dialog.findViewById(R.id.btn_file_manager_cancel_processing_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public final void showSafTutorial(){

        final Dialog dialog = new Dialog(FileManActivity.this);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_file_manager_saf_tutorial);

        // Any change of the checkbox, ticking or unticking, turns the tutorial off and saves that
        // choice. OK opens the tree picker whose result arrives in onActivityResult; Cancel only
        // closes the dialog.
        CheckBox checkBox = dialog.findViewById(R.id.cb_file_manager_saf_tut);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showTutorial = false;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SAF_Tutorial_Dialog", false);
                editor.apply();
            }
        });

        Button ok = dialog.findViewById(R.id.btn_file_manager_saf_tut_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);

            }
        });

        Button cancel = dialog.findViewById(R.id.btn_file_manager_saf_tut_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Static so worker threads and the nested tasks can post a toast; the ToastTask is always run
     * on the UI thread.
     */
    public static void showMessage(FileManActivity fileManActivity, Context context, String message){

        fileManActivity.runOnUiThread(new ToastTask(fileManActivity, context, message));

    }

}
