/*
 * Runs a file browser screen that first lists storage roots, then folders, and lets the user
 * select entries to copy, move, delete, rename, share, inspect or open with a chosen type. Folder
 * listings are read and sorted on short-lived threads and handed to the list on the UI thread,
 * while copy, move and delete run one at a time as Runnables on the workerThread's Handler and
 * report back through uiHandler and runOnUiThread. Most state lives in shared public fields:
 * currentDir, selectedFiles, the paste lists and the boolean flags that gate the handlers, with
 * isProcessing set by each task and cleared by resetState or the terminate button. Copy or move
 * must be pressed before paste, because BtnPasteFiles_Click reads the pasteSource and
 * pendingAction recorded there, and onCreate must start workerThread before any task is posted.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.util.StorageHelpers;

import com.TelriBex.FileOpsPro.R;

import app.filelist.ThumbnailAdapter;
import app.filelist.StorageRootAdapter;
import app.filepicker.SorterDialog;
import app.fileio.file.ExtendedFile;
import app.fileio.file.FileInfo;
import app.fileio.actions.CreateFolderClickListener;
import app.fileio.actions.DismissDialogListener;
import app.fileio.actions.RenameConfirmListener;
import app.fileio.actions.RenameCancelListener;
import app.fileio.actions.FileManagerToastRunnable;
import app.fileio.actions.FileTagClickListener;
import app.fileio.actions.CreateFileListener;
import app.fileio.actions.CloseDialogListener;
import app.fileio.actions.CopyStatusRunnable;
import app.fileio.actions.CopyProgressRunnable;
import app.fileio.actions.MoveStatusRunnable;
import app.fileio.actions.MoveProgressRunnable;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * loadStorageRoots attaches a StorageRootAdapter and the folder loaders attach a ThumbnailAdapter,
 * and both are given this activity as their listener, so the item callbacks below and
 * onStorageRootClick all land here; the activity is also the sort callback for SorterDialog.
 */
public class FileIOManActivity extends AppCompatActivity
        implements ThumbnailAdapter.ThumbnailListener, SorterDialog.SortCallback, StorageRootAdapter.StorageRootListener
{
    //region Objects

    public RecyclerView fileList;
    public LinearLayoutManager layoutManager;
    public StorageRootAdapter storageAdapter;
    public ThumbnailAdapter thumbnailAdapter;
    /**
     * Entries of the shown folder. The ThumbnailAdapter is built over this same list, so loads
     * clear and refill it in place instead of assigning a new list, and item callbacks index it by
     * adapter position.
     */
    public ArrayList<ExtendedFile> currentFiles = new ArrayList<>();
    /**
     * Filled by loadStorageRoots with the roots that could be measured; onStorageRootClick indexes
     * it by the adapter position it receives.
     */
    public ArrayList<FileInfo> storageRoots = new ArrayList<>();
    /**
     * Entries the user has marked, created in onCreate and shared by the item callbacks, the
     * action buttons, the paste logic and DeleteFilesTask, which iterates this very list rather
     * than a copy.
     */
    public ArrayList<ExtendedFile> selectedFiles;
    public TextView counterText, breadcrumbHome, inProcText;
    public Button openAsButton, renameButton,
            shareButton, detailsButton, selectAllButton;
    public SharedPreferences prefs;
    /**
     * mainListLayout is pinned above actionsLayout while selecting and above pasteLayout while a
     * copy or move waits; an ABOVE rule with anchor 0 removes the pin again.
     */
    public RelativeLayout mainListLayout, actionsLayout, counterLayout, noItemsLayout, pasteLayout, progressLayout;
    public ProgressBar progressBar;
    public RelativeLayout.LayoutParams mainListParams, pasteListParams;
    /**
     * currentDir is the folder on screen and the base for create, paste and every reload;
     * pasteSource records the folder where Copy or Move was pressed and is null when nothing is
     * held.
     */
    public ExtendedFile currentDir = null, pasteSource = null;
    /**
     * Static, so it is shared across instances of this activity; it marks the storage root the
     * crumbs start from, and onBackPressed returns to the roots list when currentDir equals its
     * path.
     */
    public static ExtendedFile breadcrumbRoot;
    public LinearLayout breadcrumbLayout;
    /**
     * existingFiles collects held entries whose name already exists in the paste target, and
     * filesToPaste is the list finally handed to a copy or move task; resetState and
     * resetActionState empty both.
     */
    public ArrayList<ExtendedFile> existingFiles = new ArrayList<>();
    public ArrayList<ExtendedFile> filesToPaste = new ArrayList<>();
    /**
     * Serial worker for copy, move and delete tasks; started at the end of onCreate and quit in
     * onDestroy.
     */
    public HandlerThread workerThread = new HandlerThread("FilesHandlerThread");
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so tasks on the worker post their view updates through uiHandler.
     */
    public Handler workerHandler, uiHandler = new Handler();
    public MenuItem sortItem, selectStorageItem, createFileItem, createFolderItem;
    public ImageView fileInProcImage;
    /**
     * openDirectory fills and then clears both maps within each call, so they hold nothing between
     * calls.
     */
    public Map<String, ExtendedFile> pathMap = new LinkedHashMap<>();
    public Map<String, ExtendedFile> breadcrumbMap = new LinkedHashMap<>();
    /**
     * Written by the folder details thread just before it posts the formatted size to the UI
     * thread.
     */
    public long folderSize = 0;

    //endregion

    //region Variables

    public boolean showHiddenFiles, showThumbnails, isLoading = false, isSelecting = false,
            isMoving = false, isCopying = false, isAtStorageRoot = true, isProcessing = false,
            isScrolling = false, storageSelected = false;
    /**
     * Breadcrumb text colour resolved from the theme in onCreate; it stays 0 when Theme_Num is
     * outside 0 to 3.
     */
    public int textColor = 0;
    /**
     * The two sort orders are refreshed by loadPreferences; pendingAction is "CopyDimFiles" or
     * "MoveDimFiles" while a paste is pending and empty otherwise, and BtnPasteFiles_Click picks
     * the task type from it.
     */
    public String nameSortOrder = "", folderSortOrder = "", pendingAction = "";

    //endregion

    //region Activity Overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Preferences are read before super.onCreate because the theme and window flags have to be
        // in place before the content view is inflated.
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        int themeNumber = prefs.getInt("Theme_Num", 0);
        TypedValue typedValue = new TypedValue();
        // Each branch applies one theme and reads its breadCrumbsTextColor attribute into
        // textColor for the crumbs built in openDirectory; any other Theme_Num keeps the manifest
        // theme and leaves textColor at 0.
        if (themeNumber == 0)
        {
            setTheme(R.style.AppTheme);
            this.getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            textColor = typedValue.data;
        }
        else if (themeNumber == 1)
        {
            setTheme(R.style.PurpleLightTheme);
            this.getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            textColor = typedValue.data;
        }
        else if (themeNumber == 2)
        {
            setTheme(R.style.DarkTheme);
            this.getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            textColor = typedValue.data;
        }
        else if (themeNumber == 3)
        {
            setTheme(R.style.EleganceTheme);
            this.getTheme().resolveAttribute(R.attr.breadCrumbsTextColor, typedValue, true);
            textColor = typedValue.data;
        }

        // One flag is added and its opposite cleared so that exactly one of the full screen and
        // forced non-full-screen flags is in effect.
        boolean fullScreen = prefs.getBoolean("Full_Screen", false);
        if (fullScreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_man);
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull turns a theme without an action bar into an immediate
        // NullPointerException here instead of a later failure.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.file_manager_activity_title);

        // Sets showHiddenFiles, showThumbnails and both sort orders before any listing is built.
        loadPreferences();

        breadcrumbLayout = findViewById(R.id.ll_file_manager_top_nav_bar);
        mainListLayout = findViewById(R.id.main_list_file_manager_layout);
        mainListParams = (RelativeLayout.LayoutParams) mainListLayout.getLayoutParams();
        noItemsLayout = findViewById(R.id.rl_file_manager_no_items_layout);
        progressLayout = findViewById(R.id.rl_file_manager_progress_bar_layout);
        progressBar = findViewById(R.id.pb_file_manager_progress_bar);
        inProcText = findViewById(R.id.txt_file_manager_file_in_proc);
        fileInProcImage = findViewById(R.id.img_file_manager_file_in_proc);
        counterLayout = findViewById(R.id.rl_file_manager_counter_layout);
        selectAllButton = findViewById(R.id.btn_file_manager_counter_select_all);
        Button cancelSelectingButton = findViewById(R.id.btn_file_manager_counter_cancel);
        actionsLayout = findViewById(R.id.rl_file_manager_actions);
        pasteLayout = findViewById(R.id.rl_file_manager_action_paste);
        // getLayoutParams returns the layout's own params object, so pasteListParams is the same
        // object as mainListParams and an ABOVE rule set through either replaces the one set
        // through the other.
        pasteListParams = (RelativeLayout.LayoutParams) mainListLayout.getLayoutParams();
        Button movePasteButton = findViewById(R.id.btn_file_manager_action_move_paste);
        Button copyPasteButton = findViewById(R.id.btn_file_manager_action_copy_paste);
        Button deleteButton = findViewById(R.id.btn_file_manager_action_delete);
        renameButton = findViewById(R.id.btn_file_manager_action_rename);
        shareButton = findViewById(R.id.btn_file_manager_action_share);
        detailsButton = findViewById(R.id.btn_file_manager_action_details);
        openAsButton = findViewById(R.id.btn_file_manager_action_open_as);
        counterText = findViewById(R.id.txt_file_manager_counter);
        fileList = findViewById(R.id.rv_list_manager_activity);
        // Created before loadStorageRoots runs and before any item callback can touch it.
        selectedFiles = new ArrayList<>();
        // A fixed size lets RecyclerView skip re-measuring itself when items change, and up to 20
        // off-screen item views are kept for reuse.
        fileList.setHasFixedSize(true);
        fileList.setItemViewCacheSize(20);
        fileList.setDrawingCacheEnabled(true);
        fileList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        fileList.setLayoutManager(layoutManager);
        // Tracks whether the list is moving so onBackPressed can ignore back while scrolling; any
        // vertical delta sets the flag and only the idle state clears it.
        fileList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    isScrolling = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if (dy < 0 || dy > 0)
                    isScrolling = true;
            }
        });
        // Shows the roots list first, which also sets isAtStorageRoot.
        loadStorageRoots();
        // The thread is started before its Looper is requested, since getLooper waits for a
        // started thread to prepare one; tasks posted to workerHandler then run one at a time in
        // posting order.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onBackPressed()
    {
        // Guards run in order: a scroll in progress swallows the press, a running task asks
        // whether to terminate, a listing still loading swallows the press, and an active
        // selection is dropped before any navigation happens.
        try
        {
            if (!isScrolling)
            {
                if (isProcessing)
                {
                    showCancelProcessingDialog();
                    return;
                }
                if (!isLoading)
                {
                    if (!isSelecting)
                    {
                        // On the roots list the default back behaviour runs and leaves the screen.
                        if (isAtStorageRoot)
                        {
                            super.onBackPressed();
                        }
                        else
                        {
                            // A null parent means the file system root, where the default back
                            // behaviour runs as well.
                            File parentFile = currentDir.getParentFile();
                            if (parentFile != null)
                            {
                                // Leaving the breadcrumb root goes back to the roots list instead
                                // of the folder above it, removes the crumb bar child at index 1
                                // and turns the folder-only menu entries off again.
                                if (currentDir.getAbsolutePath().equals(breadcrumbRoot.getAbsolutePath()))
                                {
                                    selectAllButton.setEnabled(false);
                                    loadStorageRoots();
                                    breadcrumbLayout.removeViews(1, 1);
                                    sortItem.setVisible(false);
                                    createFileItem.setEnabled(false);
                                    createFolderItem.setEnabled(false);
                                    breadcrumbRoot = null;
                                }
                                else
                                {
                                    // Moving up uses loadFolder, which adds no crumb, so the last
                                    // crumb is removed here to keep the bar in step with
                                    // currentDir.
                                    ExtendedFile folder = new ExtendedFile(parentFile.getAbsolutePath());
                                    breadcrumbLayout.removeViewAt(breadcrumbLayout.getChildCount() - 1);
                                    loadFolder(folder);
                                }
                            }
                            else
                                super.onBackPressed();
                        }
                    }
                    else
                    {
                        // The selection and any pending paste are dropped and the same folder is
                        // reloaded, so the list is rebuilt after the marks are cleared.
                        resetState();
                        openDirectory(currentDir);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Errors are shown as a toast through FileManagerToastRunnable instead of escaping the
            // back handler.
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.file_manager_menu, menu);
        // The items are kept in fields so navigation code can show, hide and enable them later.
        selectStorageItem = menu.findItem(R.id.btn_select_Storage_file_manager);
        sortItem = menu.findItem(R.id.btn_sort_file_manager);
        createFileItem = menu.findItem(R.id.file_manager_menu_create_file);
        createFolderItem = menu.findItem(R.id.file_manager_menu_create_folder);
        // Sorting and the create entries stay off until a storage root is opened in onStorageRootClick.
        // They go off again when returning to the roots list.
        selectStorageItem.setVisible(false);
        sortItem.setVisible(false);
        createFileItem.setEnabled(false);
        createFolderItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The sort dialog receives currentFiles and 1 and answers through onFilesSorted; it is
            // refused with a toast while a task runs.
            case R.id.btn_sort_file_manager:
                if (!isProcessing)
                {
                    SorterDialog dialog = new SorterDialog(currentFiles, 1);
                    dialog.show(getSupportFragmentManager(), "FileIOSorterDialog");
                }
                else
                {
                    runOnUiThread(new FileManagerToastRunnable(this, this, "A process still running!"));
                }
                return true;

            // A file can be created only when no task runs and nothing is selected;
            // CreateFileListener receives the folder captured when the menu item is chosen, not
            // whatever folder is open when OK is pressed.
            case R.id.file_manager_menu_create_file:
                try
                {
                    ExtendedFile currentFolder = this.currentDir;
                    if (!isProcessing)
                    {
                        if (!isSelecting)
                        {
                            final Dialog createDialog = new Dialog(this);
                            Objects.requireNonNull(createDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                            createDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            createDialog.setContentView(R.layout.dialog_file_manager_create_file_folder);
                            TextView title = createDialog.findViewById(R.id.txt_file_manager_title);
                            title.setText("Create new file");
                            TextView info = createDialog.findViewById(R.id.txt_file_file_manager_dialog_info);
                            info.setText("Enter new file name:");
                            final EditText fileNameEditText = createDialog.findViewById(R.id.edit_txt_file_manager_enter_name);
                            Button createButton = createDialog.findViewById(R.id.btn_file_manager_create_dialog_ok);
                            createButton.setOnClickListener(new CreateFileListener(this, createDialog, fileNameEditText, currentFolder));
                            Button cancelButton = createDialog.findViewById(R.id.btn_file_manager_create_dialog_cancel);
                            cancelButton.setOnClickListener(new CloseDialogListener(this, createDialog));
                            createDialog.show();
                            return true;
                        }
                        else
                        {
                            runOnUiThread(new FileManagerToastRunnable(this, this, "Still selecting file(s)"));
                        }
                    }
                    else
                    {
                        runOnUiThread(new FileManagerToastRunnable(this, this, "A process still running!"));
                    }
                }
                catch (Exception exception)
                {
                    runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
                }
                return true;

            // Same flow as creating a file, with CreateFolderClickListener on OK and
            // DismissDialogListener on cancel.
            case R.id.file_manager_menu_create_folder:
                try
                {
                    ExtendedFile currentFolder = this.currentDir;
                    if (!isProcessing)
                    {
                        if (!isSelecting)
                        {
                            final Dialog createDialog = new Dialog(this);
                            Objects.requireNonNull(createDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                            createDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            createDialog.setContentView(R.layout.dialog_file_manager_create_file_folder);
                            TextView title = createDialog.findViewById(R.id.txt_file_manager_title);
                            title.setText("Create new folder");
                            TextView info = createDialog.findViewById(R.id.txt_file_file_manager_dialog_info);
                            info.setText("Enter new folder name:");
                            final EditText fileNameEditText = createDialog.findViewById(R.id.edit_txt_file_manager_enter_name);
                            Button createButton = createDialog.findViewById(R.id.btn_file_manager_create_dialog_ok);
                            createButton.setOnClickListener(new CreateFolderClickListener(this, createDialog, fileNameEditText, currentFolder));
                            Button cancelButton = createDialog.findViewById(R.id.btn_file_manager_create_dialog_cancel);
                            cancelButton.setOnClickListener(new DismissDialogListener(this, createDialog));
                            createDialog.show();
                            return true;
                        }
                        else
                        {
                            runOnUiThread(new FileManagerToastRunnable(this, this, "Still selecting file(s)"));
                        }
                    }
                    else
                    {
                        runOnUiThread(new FileManagerToastRunnable(this, this, "A process still running!"));
                    }
                }
                catch (Exception exception)
                {
                    runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
                }
                return true;

            // The action bar's up arrow goes through the same guarded path as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // quit drops tasks still queued on the worker; a task already running finishes before the
        // thread ends.
        workerThread.quit();
    }

    //endregion

    //region Override Methods

    @Override
    public void onItemClick(final int position, View itemView)
    {
        // While selecting, a tap toggles the entry in selectedFiles and its checkbox; otherwise a
        // file is handed to an outside app and a folder is opened. The checkbox is found by the
        // tag "FMItemCB" plus the position, so the item view has to carry exactly that tag.
        try
        {
            if (!isProcessing)
            {
                final ExtendedFile file = currentFiles.get(position);
                final CheckBox checkBox = itemView.findViewWithTag("FMItemCB" + position);
                if (isSelecting)
                {
                    if (!selectedFiles.contains(file))
                    {
                        selectedFiles.add(file);
                        checkBox.setChecked(true);
                    }
                    else
                    {
                        selectedFiles.remove(file);
                        checkBox.setChecked(false);
                    }
                    // %01d pads to at least one digit, so the count prints as a plain number such
                    // as 3.
                    String formattedCount = String.format("%01d", selectedFiles.size());
                    counterText.setText(formattedCount);
                }
                else
                {
                    // The MIME type comes from the content resolver for the FileProvider URI; any
                    // failure, for example no app accepting ACTION_VIEW, falls back to the open-as
                    // dialog.
                    if (!file.isDirectory())
                    {
                        try
                        {
                            Uri apkURI = FileProvider.getUriForFile(this, "com.TelriBex.FileOpsPro.provider", file);
                            ContentResolver contentResolver = getContentResolver();
                            String mime = contentResolver.getType(apkURI);
                            Intent openIntent = new Intent();
                            openIntent.putExtra(Intent.EXTRA_TITLE, "FileOps");
                            openIntent.setAction(android.content.Intent.ACTION_VIEW);
                            openIntent.setDataAndType(apkURI, mime);
                            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(openIntent);
                        }
                        catch (Exception exception)
                        {
                            showOpenAsDialog(file);
                        }
                    }
                    else if (!checkBox.isChecked())
                        openDirectory(file);
                }

                // Shared tail of the item callbacks: the count shows or hides the action and
                // counter bars and sets isSelecting, but on a tap the bars only appear when no
                // copy or move is pending.
                if (selectedFiles.size() > 0)
                {
                    if (!isMoving && !isCopying)
                    {
                        actionsLayout.setVisibility(View.VISIBLE);
                        counterLayout.setVisibility(View.VISIBLE);
                        mainListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                        mainListLayout.setLayoutParams(mainListParams);
                        isSelecting = true;
                    }
                }
                else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, 0);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = false;
                }
                // Rename and open-as need exactly one entry; with 0 entries both buttons keep
                // their last state. updateActionButtons then adjusts share, details and open-as
                // from the number of selected folders, so two plain files end with open-as off and
                // share and details on.
                if (selectedFiles.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }
                else if (selectedFiles.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }
                updateActionButtons();
            }
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    @Override
    public void onItemLongClick(int position, View itemView)
    {
        // A long press always marks the entry and never unmarks it; pressing an entry already in
        // selectedFiles leaves the list unchanged and only refreshes the bars.
        try
        {
            if (!isProcessing)
            {
                final ExtendedFile file = currentFiles.get(position);
                final CheckBox checkBox = itemView.findViewWithTag("FMItemCB" + position);
                checkBox.setChecked(true);
                if (!selectedFiles.contains(file))
                    selectedFiles.add(file);
                String formattedCount = String.format("%01d", selectedFiles.size());
                counterText.setText(formattedCount);
                // Unlike a tap, a long press shows the action bars even while a copy or move is
                // pending.
                if (selectedFiles.size() > 0)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = true;
                }
                else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, 0);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = false;
                }
                // Here share is switched together with rename and open-as; updateActionButtons
                // runs afterwards and may switch share back on, as it does for two plain files.
                if (selectedFiles.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    shareButton.setEnabled(false);
                    shareButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }
                else if (selectedFiles.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    shareButton.setEnabled(true);
                    shareButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }
                updateActionButtons();
            }
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    @Override
    public void onItemCheck(int position, View itemView)
    {
        // Follows the checkbox state after the tap: when checked the entry is added, or removed if
        // it was already listed; when unchecked it is removed.
        try
        {
            if (!isProcessing)
            {
                final ExtendedFile file = currentFiles.get(position);
                final CheckBox checkBox = itemView.findViewWithTag("FMItemCB" + position);
                if (checkBox.isChecked())
                {
                    if (!selectedFiles.contains(file))
                        selectedFiles.add(file);
                    else
                        selectedFiles.remove(file);
                }
                else
                    selectedFiles.remove(file);
                String formattedCount = String.format("%01d", selectedFiles.size());
                counterText.setText(formattedCount);
                if (selectedFiles.size() > 0)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = true;
                }
                else
                {
                    actionsLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.INVISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, 0);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = false;
                }
                if (selectedFiles.size() >= 2)
                {
                    renameButton.setEnabled(false);
                    renameButton.setTextColor(Color.RED);
                    openAsButton.setEnabled(false);
                    openAsButton.setTextColor(Color.RED);
                }
                else if (selectedFiles.size() == 1)
                {
                    renameButton.setEnabled(true);
                    renameButton.setTextColor(Color.WHITE);
                    openAsButton.setEnabled(true);
                    openAsButton.setTextColor(Color.WHITE);
                }
                updateActionButtons();
            }
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    @Override
    public void onStorageRootClick(int position, View itemView)
    {
        // The tapped root's FileInfo supplies both the path to open and the selected flag copied
        // into storageSelected, which stays in force for every later task until another root is
        // tapped.
        FileInfo fileInfo = storageRoots.get(position);
        ExtendedFile storageRoot = new ExtendedFile(fileInfo.getAbsolutePath());
        storageSelected = fileInfo.selected;
        // The home crumb's listener is set again on every root click; it returns to the roots list
        // and removes every crumb after itself, and does nothing while a listing loads.
        breadcrumbHome = findViewById(R.id.file_manager_breadcrumb_home);
        breadcrumbHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isLoading)
                {
                    if (isProcessing)
                    {
                        showCancelProcessingDialog();
                        return;
                    }
                    // resetActionState keeps a pending copy or move alive, so the held selection
                    // can still be pasted into another root after going home.
                    resetActionState(FileIOManActivity.this);
                    selectAllButton.setEnabled(false);
                    // Example: with the home crumb at index 0 and three crumbs after it, the bar
                    // has 4 children, so 4 - 0 - 1 = 3 views are removed starting at index 1.
                    LinearLayout parent = (LinearLayout) v.getParent();
                    int breadCrumbIndex = parent.indexOfChild(v);
                    int viewsToDeleteCount = breadcrumbLayout.getChildCount() - breadCrumbIndex - 1;
                    loadStorageRoots();
                    if (viewsToDeleteCount > 0)
                        breadcrumbLayout.removeViews(breadCrumbIndex + 1, viewsToDeleteCount);
                    sortItem.setVisible(false);
                    createFileItem.setEnabled(false);
                    createFolderItem.setEnabled(false);
                }
            }
        });
        // Set before openDirectory so onBackPressed knows which folder the crumbs start from.
        breadcrumbRoot = storageRoot;
        sortItem.setVisible(true);
        createFileItem.setEnabled(true);
        createFolderItem.setEnabled(true);
        openDirectory(storageRoot);
    }

    @Override
    public void onFilesSorted(ArrayList<ExtendedFile> files)
    {
        // Only redraws; the passed list is not used, so the dialog's sorting has to be reflected
        // in currentFiles itself for the change to show.
        thumbnailAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Button Listeners

    public void BtnCancel_Click(View v)
    {
        // Drops the selection and any pending paste; outside the roots list the folder is reloaded
        // so the marks disappear.
        try
        {
            if (isAtStorageRoot)
                resetState();
            else
            {
                resetState();
                openDirectory(currentDir);
            }
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    public void BtnCounterLayoutSelectAll_Click(View view)
    {
        // Acts only when at least one entry is already selected: the list is cleared, every entry
        // of currentFiles is added once with its selected flag set, and the adapter redraws. With
        // nothing selected, nothing is added and the count stays 0.
        try
        {
            if (selectedFiles.size() > 0)
            {
                selectedFiles.clear();
                for (int i = 0; i < currentFiles.size(); i++)
                {
                    final ExtendedFile file = currentFiles.get(i);
                    if (!selectedFiles.contains(file))
                    {
                        file.selected = true;
                        selectedFiles.add(file);
                    }
                }
                thumbnailAdapter.notifyDataSetChanged();
            }
            String formattedCount = String.format("%01d", selectedFiles.size());
            counterText.setText(formattedCount);
            if (selectedFiles.size() > 0)
            {
                if (!isMoving && !isCopying)
                {
                    actionsLayout.setVisibility(View.VISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);
                    mainListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_actions);
                    mainListLayout.setLayoutParams(mainListParams);
                    isSelecting = true;
                }
            }
            else
            {
                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);
                mainListParams.addRule(RelativeLayout.ABOVE, 0);
                mainListLayout.setLayoutParams(mainListParams);
                isSelecting = false;
            }
            if (selectedFiles.size() >= 2)
            {
                renameButton.setEnabled(false);
                renameButton.setTextColor(Color.RED);
                shareButton.setEnabled(false);
                shareButton.setTextColor(Color.RED);
                openAsButton.setEnabled(false);
                openAsButton.setTextColor(Color.RED);
            }
            else if (selectedFiles.size() == 1)
            {
                renameButton.setEnabled(true);
                renameButton.setTextColor(Color.WHITE);
                shareButton.setEnabled(true);
                shareButton.setTextColor(Color.WHITE);
                openAsButton.setEnabled(true);
                openAsButton.setTextColor(Color.WHITE);
            }

            updateActionButtons();
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));

        }
    }

    /**
     * Pastes the held selection into currentDir. It refuses on the storage roots list, in the
     * folder the selection came from and inside a selected folder. Items whose name already
     * exists here go into existingFiles, and the user chooses to overwrite or skip them. The
     * others are pasted directly.
     */
    public void BtnPasteFiles_Click(View view)
    {
        try
        {
            FileManagerToastRunnable toast;
            // Three refusals apply: on the roots list, inside pasteSource itself, and, in the loop
            // below, inside any held folder or its subfolders.
            if (!isAtStorageRoot)
            {
                if (!pasteSource.getAbsolutePath().equals(currentDir.getAbsolutePath()))
                {
                    // A folder cannot be pasted into itself or into one of its own subfolders.
                    for (ExtendedFile f : selectedFiles)
                        if ((currentDir.getAbsolutePath() + "/").startsWith(f.getAbsolutePath() + "/"))
                        {
                            // Example: with a held folder /a/b, pasting into /a/b/c tests
                            // "/a/b/c/" against "/a/b/" and stops here, while /a/bc tests "/a/bc/"
                            // and goes on, which the added slashes make possible.
                            runOnUiThread(new FileManagerToastRunnable(this, this, "Can't paste file(s) at this location"));
                            return;
                        }
                    final ArrayList<ExtendedFile> nonExistingFiles = new ArrayList<>();
                    final ArrayList<String> lvItems = new ArrayList<>();
                    final Dialog dialog = new Dialog(this);
                    // The paste bar is hidden before the conflict check, and the ABOVE rule is
                    // cleared through pasteListParams, the same object as mainListParams.
                    pasteLayout.setVisibility(View.INVISIBLE);
                    pasteListParams.addRule(RelativeLayout.ABOVE, 0);
                    mainListLayout.setLayoutParams(pasteListParams);
                    // Example: holding a.txt and b.txt where only a.txt exists here puts b.txt in
                    // nonExistingFiles and filesToPaste, and a.txt in existingFiles for the
                    // dialog.
                    ArrayList<ExtendedFile> fileToCheck = selectedFiles;
                    ExtendedFile dir = currentDir;
                    for (ExtendedFile f : fileToCheck)
                    {
                        File duplicateFile = new ExtendedFile(dir, f.getName());
                        if (duplicateFile.exists())
                            existingFiles.add(f);
                        else
                            nonExistingFiles.add(f);
                    }
                    filesToPaste.addAll(nonExistingFiles);
                    if (existingFiles.size() > 0)
                    {
                        for (ExtendedFile f : existingFiles)
                            lvItems.add(f.getName());
                        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.dialog_overwrite_existing_file_alert);
                        TextView informatoryText = dialog.findViewById(R.id.txt_file_exists_dialog_info);
                        informatoryText.setText(R.string.file_already_exists);
                        ListView listView = dialog.findViewById(R.id.list_view_file_exists_dialog);
                        ArrayAdapter<String> adapter = new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, lvItems);
                        listView.setAdapter(adapter);
                        Button overwriteExistingButton = dialog.findViewById(R.id.btn_file_exists_dialog_overwrite);
                        // Overwrite appends the conflicting entries to filesToPaste and posts one
                        // task for all of them; Skip posts a task over nonExistingFiles only.
                        overwriteExistingButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                filesToPaste.addAll(existingFiles);
                                if (pendingAction.equals("CopyDimFiles"))
                                    workerHandler.post(new CopyFilesTask(filesToPaste, currentDir));
                                else if (pendingAction.equals("MoveDimFiles"))
                                    workerHandler.post(new MoveFilesTask(filesToPaste, currentDir));
                            }
                        });
                        Button skipExistingButton = dialog.findViewById(R.id.btn_file_exists_dialog_skip);
                        skipExistingButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (pendingAction.equals("CopyDimFiles"))
                                    workerHandler.post(new CopyFilesTask(nonExistingFiles, currentDir));
                                else if (pendingAction.equals("MoveDimFiles"))
                                    workerHandler.post(new MoveFilesTask(nonExistingFiles, currentDir));
                            }
                        });
                        dialog.show();
                    }
                    // show() marks the dialog as showing at once, so this branch runs only when
                    // there was no conflict; otherwise one of the dialog buttons posts the task.
                    if (!dialog.isShowing())
                    {
                        if (pendingAction.equals("CopyDimFiles"))
                            workerHandler.post(new CopyFilesTask(filesToPaste, currentDir));
                        else if (pendingAction.equals("MoveDimFiles"))
                            workerHandler.post(new MoveFilesTask(filesToPaste, currentDir));
                    }
                    return;
                }
                toast = new FileManagerToastRunnable(this, this, "Can't paste file(s) at same location");
            }
            else
                toast = new FileManagerToastRunnable(this, this, "Can't paste file(s) at this location");
            runOnUiThread(toast);
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    /**
     * Recreates each entry of files under targetFolder on the worker thread, making folders and
     * target files and passing each source and target pair to d.c.z.a_2.b. The constructor runs on
     * the caller's thread, the UI thread here, and sets up the progress view before the task is
     * posted; the task itself is handed to CopyStatusRunnable and CopyProgressRunnable.
     */
    public final class CopyFilesTask implements Runnable
    {
        /**
         * Gives the helpers that receive this task a reference to the outer activity.
         */
        public final FileIOManActivity activity = FileIOManActivity.this;
        public final ArrayList<ExtendedFile> files;
        public ExtendedFile targetFolder;
        /**
         * total starts at the number of top-level entries and is widened by copyDirectory as
         * folders are opened; processed counts files handled, and the bar's progress follows it.
         */
        public int processed = 0, total = 0;
        private CopyFilesTask(final ArrayList<ExtendedFile> files, final ExtendedFile targetFolder)
        {
            this.files = files;
            this.targetFolder = targetFolder;
            progressLayout.setVisibility(View.VISIBLE);
            Glide.with(FileIOManActivity.this).load(R.drawable.ajax_loader).into(fileInProcImage);
            total = files.size();
            progressBar.setMax(total);
            progressBar.setProgress(0);
        }

        /**
         * Walks sourceFolder depth first, recreating each subfolder under targetFolder and
         * creating each file before calling d.c.z.a_2.b on the pair. A missing source or a file
         * passed as either folder throws IllegalArgumentException; a failure on one file is
         * toasted and the walk goes on to the next.
         */
        @SuppressWarnings("ResultOfMethodCallIgnored")
        public void copyDirectory(ExtendedFile sourceFolder, ExtendedFile targetFolder) throws IOException
        {
            ExtendedFile newFile;
            if (!targetFolder.exists())
                targetFolder.mkdir();
            if (!sourceFolder.exists())
                throw new IllegalArgumentException("Source folder does not exist");
            if (sourceFolder.isFile() || targetFolder.isFile())
                throw new IllegalArgumentException("Either Source folder or destination folder is not a directory");
            ExtendedFile[] files = sourceFolder.listFiles();
            if (files != null && files.length > 0)
            {
                // The folder stood for one unit of total and is replaced by its entries. Example:
                // one held folder with files x, y and a subfolder holding two files: total goes
                // from 1 to 1 + 3 - 1 = 3, then to 3 + 2 - 1 = 4, matching the 4 files counted in
                // processed.
                total = (total + files.length) - 1;
                progressBar.setMax(total);
                for (ExtendedFile file : files)
                {
                    if (file.isDirectory())
                    {
                        // The recursive call also creates its target when missing, so this mkdir
                        // and that one never both take effect.
                        newFile = new ExtendedFile(targetFolder, file.getName());
                        newFile.mkdir();
                        copyDirectory(file, newFile);
                    }
                    else
                    {
                        // The status text and progress reach the views through uiHandler because
                        // this method runs on the worker thread.
                        uiHandler.post(new CopyStatusRunnable(this, file));
                        newFile = new ExtendedFile(targetFolder, file.getName());
                        newFile.createNewFile();
                        try
                        {
                            d.c.z.a_2.b(file, newFile);
                        } catch (Exception exception)
                        {
                            showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                        }
                        // Counted even when the call failed, so the bar still advances for that
                        // file.
                        processed++;
                        uiHandler.post(new CopyProgressRunnable(this));
                    }
                }
            }
        }

        @Override
        public void run()
        {
            try
            {
                // Set on the worker thread; showCancelProcessingDialog clears it, and the loop
                // checks it only before each top-level entry, so a folder already being walked is
                // finished.
                isProcessing = true;
                // storageSelected comes from the FileInfo of the root tapped in onStorageRootClick. When
                // it is false, no file is touched and the user is pointed to SAF mode.
                if (storageSelected)
                {
                    for (final ExtendedFile file : files)
                    {
                        if (isProcessing)
                        {
                            // A folder is recreated under targetFolder by name and walked; when a
                            // folder of that name already exists, its contents are merged with the
                            // incoming ones.
                            if (file.isDirectory())
                            {
                                try
                                {
                                    ExtendedFile targetFile = new ExtendedFile(targetFolder, file.getName());
                                    if (!targetFile.exists())
                                    {
                                        targetFile = new ExtendedFile(targetFolder, file.getName());
                                        targetFile.mkdir();
                                    }
                                    copyDirectory(file, targetFile);
                                } catch (Exception exception)
                                {
                                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                                }
                            }
                            else
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        inProcText.setText(new StringBuilder("Copying: ").append(file.getName()).toString());
                                    }
                                });
                                // An existing target file is reused, not recreated, before the
                                // call.
                                ExtendedFile targetFile = new ExtendedFile(targetFolder, file.getName());
                                if (!targetFile.exists())
                                {
                                    targetFile = new ExtendedFile(targetFolder, file.getName());
                                    targetFile.createNewFile();
                                }
                                try
                                {
                                    d.c.z.a_2.b(file, targetFile);
                                } catch (Exception exception)
                                {
                                    Log.d("SamsTag Loc # 3", exception.getMessage());
                                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                                }
                                processed++;
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setProgress(processed);
                                    }
                                });
                            }
                        }
                    }
                    // After the loop, even when cut short by terminate, the screen is reset and
                    // the target folder opened on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            resetState();
                            openDirectory(targetFolder);
                        }
                    });
                }
                else
                {
                    // With storageSelected false nothing is written; the user is told and the
                    // current folder reloaded.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(FileIOManActivity.this, "Permission denied, Consider selecting SAF Mode from Settings", Toast.LENGTH_LONG).show();
                            resetState();
                            openDirectory(currentDir);
                        }
                    });
                }
            }
            catch (Exception exception)
            {
                // Any other error still resets the state so the screen leaves the processing mode.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(FileIOManActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        resetState();
                        openDirectory(targetFolder);
                    }
                });
            }
        }
    }

    /**
     * Handles entries like CopyFilesTask, and additionally removes each source once its part has
     * gone through without an exception; the constructor likewise sets up the progress view on the
     * caller's thread.
     */
    public final class MoveFilesTask implements Runnable
    {
        public final FileIOManActivity activity = FileIOManActivity.this;
        public final ArrayList<ExtendedFile> files;
        public ExtendedFile targetFolder;
        public int processed = 0, total = 0;
        private MoveFilesTask(final ArrayList<ExtendedFile> files, final ExtendedFile targetFolder)
        {
            this.files = files;
            this.targetFolder = targetFolder;
            progressLayout.setVisibility(View.VISIBLE);
            Glide.with(FileIOManActivity.this).load(R.drawable.ajax_loader).into(fileInProcImage);
            total = files.size();
            progressBar.setMax(total);
            progressBar.setProgress(0);
        }

        /**
         * Only copies the tree. The source folder is removed afterwards by run(). A file that
         * fails to copy stops the walk with its exception.
         */
        @SuppressWarnings("ResultOfMethodCallIgnored")
        public void moveDirectory(ExtendedFile sourceFolder, ExtendedFile targetFolder) throws IOException
        {
            ExtendedFile newFile;
            if (!targetFolder.exists())
                targetFolder.mkdir();
            if (!sourceFolder.exists())
                throw new IllegalArgumentException("Source folder does not exist");
            if (sourceFolder.isFile() || targetFolder.isFile())
                throw new IllegalArgumentException("Either Source folder or destination folder is not a directory");
            ExtendedFile[] files = sourceFolder.listFiles();
            if (files != null && files.length > 0)
            {
                // Same total adjustment as copyDirectory: a folder's one unit is replaced by its
                // entries.
                total = (total + files.length) - 1;
                progressBar.setMax(total);
                for (ExtendedFile file : files)
                {
                    if (file.isDirectory())
                    {
                        newFile = new ExtendedFile(targetFolder, file.getName());
                        newFile.mkdir();
                        moveDirectory(file, newFile);
                    }
                    else
                    {
                        uiHandler.post(new MoveStatusRunnable(this, file));
                        newFile = new ExtendedFile(targetFolder, file.getName());
                        newFile.createNewFile();
                        try
                        {
                            d.c.z.a_2.b(file, newFile);
                        } catch (Exception exception)
                        {
                            // The failure ends the move of this folder, so run() keeps the source.
                            throw exception;
                        }
                        processed++;
                        uiHandler.post(new MoveProgressRunnable(this));
                    }
                }
            }
        }

        @Override
        public void run()
        {
            try
            {
                // Terminate works as in CopyFilesTask, taking effect only before the next
                // top-level entry.
                isProcessing = true;
                if (storageSelected)
                {
                    for (final ExtendedFile file : files)
                    {
                        if (isProcessing)
                        {
                            if (file.isDirectory())
                            {
                                try
                                {
                                    ExtendedFile targetFile = new ExtendedFile(targetFolder, file.getName());
                                    if (!targetFile.exists())
                                    {
                                        targetFile = new ExtendedFile(targetFolder, file.getName());
                                        targetFile.mkdir();
                                    }

                                    // The source folder is deleted only when moveDirectory
                                    // returned without throwing; a failure leaves the source in
                                    // place along with whatever was already written under the
                                    // target.
                                    moveDirectory(file, targetFile);
                                    deleteRecursively(file);
                                } catch (Exception exception)
                                {
                                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                                }
                            }
                            else
                            {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        inProcText.setText(new StringBuilder("Moving: ").append(file.getName()).toString());
                                    }
                                });
                                ExtendedFile targetFile = new ExtendedFile(targetFolder, file.getName());
                                if (!targetFile.exists())
                                {
                                    targetFile = new ExtendedFile(targetFolder, file.getName());
                                    targetFile.createNewFile();
                                }
                                try
                                {
                                    d.c.z.a_2.b(file, targetFile);
                                    // The source file is deleted only after the call returned; if
                                    // deletion fails, the target stays and the user is told the
                                    // file's name.
                                    if (!file.delete())
                                        showToast(FileIOManActivity.this, FileIOManActivity.this, file.getName() + " Issue occurred");
                                } catch (Exception exception)
                                {
                                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                                }
                                processed++;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setProgress(processed);
                                    }
                                });
                            }
                        }
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            resetState();
                            openDirectory(targetFolder);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(FileIOManActivity.this, "Permission denied, Consider selecting SAF Mode from Settings", Toast.LENGTH_LONG).show();
                            resetState();
                            openDirectory(currentDir);                        }
                    });
                }
            }
            catch (Exception exception)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(FileIOManActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        resetState();
                        openDirectory(targetFolder);
                    }
                });
            }
        }
    }

    public void BtnRenameFile_Click(View view)
    {
        // Uses the first selected entry; the item callbacks enable rename only for exactly one,
        // and the list must not be empty because get(0) runs before the try.
        mainListParams.addRule(RelativeLayout.ABOVE, 0);
        mainListLayout.setLayoutParams(mainListParams);
        final ExtendedFile file = selectedFiles.get(0);
        try
        {
            final Dialog dialog = new Dialog(this);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_file_manager_rename_dialog);
            // Touch outside is off, so the dialog closes only through RenameConfirmListener or
            // RenameCancelListener.
            dialog.setCanceledOnTouchOutside(false);
            EditText editText = dialog.findViewById(R.id.edit_txt_file_name);
            editText.setText(file.getName());
            Button okButton = dialog.findViewById(R.id.btn_file_rename_dialog_ok);
            okButton.setOnClickListener(new RenameConfirmListener(this, editText, file, dialog));
            Button cancelButton = dialog.findViewById(R.id.btn_file_rename_dialog_cancel);
            cancelButton.setOnClickListener(new RenameCancelListener(this, dialog));
            dialog.show();
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    public void BtnShareFile_Click(View view)
    {
        try
        {
            Uri shareUri;
            ArrayList<Uri> uris = new ArrayList<>();
            for (ExtendedFile file : selectedFiles)
            {
                shareUri = FileProvider.getUriForFile(this, "com.TelriBex.FileOpsPro.provider", file);
                uris.add(shareUri);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, "Share to.."));
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    public void BtnDetails_Click(View view)
    {
        try
        {
            // The dialog is shown first, and values that need a tree walk are filled in later from
            // a background thread through runOnUiThread.
            final Dialog detailsDialog = new Dialog(this);
            Objects.requireNonNull(detailsDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            detailsDialog.setContentView(R.layout.dialog_file_manager_details);
            detailsDialog.setCanceledOnTouchOutside(false);
            TextView detailsTitle = detailsDialog.findViewById(R.id.txt_file_manager_details_title);
            TextView detailsName = detailsDialog.findViewById(R.id.txt_file_manager_details_name);
            TextView detailsFullPath = detailsDialog.findViewById(R.id.txt_file_manager_details_path);
            TextView detailsSize = detailsDialog.findViewById(R.id.txt_file_manager_details_size);
            TextView detailsModDate = detailsDialog.findViewById(R.id.txt_file_manager_details_mod_date);
            final TextView detailsCount = detailsDialog.findViewById(R.id.txt_file_manager_details_selected);
            Button detailsDialogOkButton = detailsDialog.findViewById(R.id.btn_file_manager_details_ok);
            detailsDialogOkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    detailsDialog.dismiss();
                }
            });
            detailsDialog.show();
            // For one plain file every field is filled at once, and calculateSize returns just the
            // file's length.
            if (selectedFiles.size() == 1)
            {
                final ExtendedFile file = selectedFiles.get(0);
                if (!file.isDirectory())
                {
                    detailsTitle.setText("Single selection");
                    detailsName.setText(new StringBuilder("Name: ").append(file.getName()).toString());
                    detailsFullPath.setText(new StringBuilder("Location: ").append(formatLocation(file.getAbsolutePath(), true)).toString());
                    detailsSize.setText(new StringBuilder("Size: ").append(formatSize(calculateSize(file))).toString());
                    detailsModDate.setText(new StringBuilder("Mod. Date: ").append(new Date(file.lastModified()).toString()).toString());
                    detailsCount.setVisibility(View.GONE);
                }
                else
                {
                    detailsTitle.setText("Single selection");
                    detailsName.setText(new StringBuilder("Name: ").append(file.getName()).toString());
                    detailsFullPath.setText(new StringBuilder("Location: ").append(formatLocation(file.getAbsolutePath(), true)).toString());
                    detailsModDate.setText(new StringBuilder("Mod. Date: ").append(new Date(file.lastModified()).toString()).toString());
                    detailsCount.setVisibility(View.VISIBLE);
                    detailsCount.setText("Size: Loading...");
                    detailsSize.setText("Size: Loading...");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Contains counts direct children only, split into folders and other
                            // entries, while the size covers the whole tree through calculateSize.
                            int files = 0;
                            int folders = 0;
                            ExtendedFile[] containedFiles = null;
                            ArrayList<ExtendedFile> listedFiles = new ArrayList<>();
                            containedFiles = file.listFiles();
                            if (containedFiles != null && containedFiles.length > 0)
                            {
                                for (ExtendedFile f : containedFiles)
                                    listedFiles.add(f);
                            }
                            for (ExtendedFile f : listedFiles)
                            {
                                if (f.isDirectory())
                                    folders++;
                                else
                                    files++;
                            }
                            final int dirFiles = files;
                            final int dirFolders = folders;

                            folderSize = calculateSize(file);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    detailsCount.setText(new StringBuilder
                                            ("Contains: ").append(dirFiles).append(" file(s), ").append(dirFolders)
                                            .append(" folder(s)").toString());
                                    detailsSize.setText(new StringBuilder("Size: ").append(formatSize(folderSize)).toString());
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
            else if (selectedFiles.size() >= 2)
            {
                // Several entries show only the folder of the first one: formatLocation with false
                // cuts its path at the last slash.
                detailsTitle.setText("Multiple selections");
                detailsName.setVisibility(View.GONE);
                detailsModDate.setVisibility(View.GONE);
                detailsFullPath.setText(new StringBuilder("Location: ").append(formatLocation(selectedFiles.get(0).getAbsolutePath(), false)).toString());
                detailsSize.setText("Size: Loading...");
                detailsCount.setText("Selected: Loading...");
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int files = 0, folders = 0;
                        long size = 0;
                        // Sums calculateSize over every selected entry on a separate thread; a
                        // folder adds one to folders however much it holds.
                        for (ExtendedFile f : selectedFiles)
                        {
                            size = size + calculateSize(f);
                            if (f.isDirectory())
                                folders++;
                            else
                                files++;
                        }
                        final int dirFiles = files;
                        final int dirFolders = folders;
                        final long totalSize = size;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                detailsSize.setText(new StringBuilder("Size: ").append(formatSize(totalSize)).toString());
                                detailsCount.setText(new StringBuilder("Selected: ").append(dirFiles).append(" file(s), ").append(dirFolders)
                                        .append(" folder(s)").toString());
                            }
                        });
                    }
                });
                thread.start();
            }
        } catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }

    }

    public void BtnDeleteFiles_Click(View view)
    {
        // Asks before deleting; touch outside is off, so one of the two buttons has to be used.
        final Dialog confirmDeleteDialog = new Dialog(this);
        Objects.requireNonNull(confirmDeleteDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        confirmDeleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDeleteDialog.setContentView(R.layout.dialog_confirm_file_deletion_alert);
        confirmDeleteDialog.setCanceledOnTouchOutside(false);
        Button confirmDeleteDialogOkButton = confirmDeleteDialog.findViewById(R.id.btn_confirm_deletion_dialog_confirm);
        confirmDeleteDialogOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Confirm hides the selection bars, shows the progress view and posts a
                // DeleteFilesTask over selectedFiles itself, so the selection stays filled until
                // the task's final resetState clears it.
                confirmDeleteDialog.dismiss();
                isSelecting = false;
                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);
                mainListParams.addRule(RelativeLayout.ABOVE, 0);
                mainListLayout.setLayoutParams(mainListParams);
                progressLayout.setVisibility(View.VISIBLE);
                Glide.with(FileIOManActivity.this).load(R.drawable.ajax_loader).into(fileInProcImage);
                workerHandler.post(new DeleteFilesTask(selectedFiles));
            }
        });
        Button confirmDeleteDialogCancelButton = confirmDeleteDialog.findViewById(R.id.btn_confirm_deletion_dialog_cancel);
        confirmDeleteDialogCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel drops the whole selection, not just the dialog, and reloads the folder so
                // the marks go away.
                confirmDeleteDialog.dismiss();
                isSelecting = false;
                selectedFiles.clear();
                actionsLayout.setVisibility(View.INVISIBLE);
                counterLayout.setVisibility(View.INVISIBLE);
                mainListParams.addRule(RelativeLayout.ABOVE, 0);
                mainListLayout.setLayoutParams(mainListParams);
                openDirectory(currentDir);
                String formattedCount = String.format("%01d", selectedFiles.size());
                counterText.setText(formattedCount);
            }
        });
        confirmDeleteDialog.show();
    }

    /**
     * Deletes each entry on the worker thread, then resets and reloads currentDir on the UI
     * thread. The constructor runs on the posting thread and sets the bar's range; the loop itself
     * only updates the status text.
     */
    public final class DeleteFilesTask implements Runnable
    {
        public final ArrayList<ExtendedFile> files;
        public int total = 0;
        private DeleteFilesTask(final ArrayList<ExtendedFile> files)
        {
            this.files = files;
            total = files.size();
            progressBar.setMax(total);
            progressBar.setProgress(0);
        }

        @Override
        public void run()
        {
            try
            {
                // The same storageSelected gate as copy and move applies: when false, nothing is
                // deleted and the current folder is reloaded.
                isProcessing = true;
                if (!storageSelected)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Toast.makeText(FileIOManActivity.this, "Permission denied, Consider selecting SAF Mode from Settings", Toast.LENGTH_LONG).show();
                            resetState();
                            openDirectory(currentDir);
                        }
                    });
                    return;
                }
                for (final ExtendedFile file : files)
                {
                    // Terminate stops before the next entry; a folder whose removal has started is
                    // finished first.
                    if (isProcessing)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                inProcText.setText(new StringBuilder("Deleting: ").append(file.getName()).toString());
                            }
                        });
                        // Plain files use File.delete and report a false result; folders go
                        // through deleteRecursively, whose IOException is shown before the loop
                        // continues. An entry that no longer exists is neither and is skipped.
                        if (file.isFile())
                        {
                            if (!file.delete())
                                showToast(FileIOManActivity.this, FileIOManActivity.this, "Error, Permission might be denied.");
                        }
                        else if (file.isDirectory())
                        {
                            try
                            {
                                deleteRecursively(file);
                            } catch (Exception exception)
                            {
                                showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        resetState();
                        openDirectory(currentDir);
                    }
                });
            }
            catch (Exception exception)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(FileIOManActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        resetState();
                        openDirectory(currentDir);
                    }
                });
            }
        }
    }

    public void BtnOpenAs_Click(View view)
    {
        // The item callbacks enable open-as only for a single selection; the first entry is used.
        ExtendedFile file = selectedFiles.get(0);
        showOpenAsDialog(file);
    }

    public void BtnCopyFiles_Click(View view)
    {
        // Nothing is written yet: the selection is held, the paste bar shown, and pasteSource and
        // pendingAction recorded for BtnPasteFiles_Click. isCopying keeps later taps from bringing
        // the action bars back.
        isSelecting = false;
        isCopying = true;
        actionsLayout.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);
        mainListParams.addRule(RelativeLayout.ABOVE, 0);
        mainListLayout.setLayoutParams(mainListParams);
        pasteLayout.setVisibility(View.VISIBLE);
        // Since pasteListParams and mainListParams are one object, this replaces the ABOVE rule
        // cleared just before and pins the list above the paste bar instead.
        pasteListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_action_paste);
        mainListLayout.setLayoutParams(pasteListParams);
        pasteSource = currentDir;
        pendingAction = "CopyDimFiles";
    }

    /**
     * Same as BtnCopyFiles_Click except that it sets isMoving and pendingAction "MoveDimFiles",
     * which makes the paste post a MoveFilesTask.
     */
    public void BtnMoveFiles_Click(View view)
    {
        isSelecting = false;
        isMoving = true;
        actionsLayout.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);
        mainListParams.addRule(RelativeLayout.ABOVE, 0);
        mainListLayout.setLayoutParams(mainListParams);
        pasteLayout.setVisibility(View.VISIBLE);
        pasteListParams.addRule(RelativeLayout.ABOVE, R.id.rl_file_manager_action_paste);
        mainListLayout.setLayoutParams(pasteListParams);
        pasteSource = currentDir;
        pendingAction = "MoveDimFiles";
    }

    //endregion

    //region Methods

    public final void loadStorageRoots()
    {
        // Runs on the UI thread: lists the roots from StorageHelpers, reads each one's sizes,
        // sorts them and attaches a fresh StorageRootAdapter.
        isAtStorageRoot = true;
        storageRoots.clear();
        noItemsLayout.setVisibility(View.INVISIBLE);
        try
        {
            ArrayList<FileInfo> fileInfos = null;
            fileInfos = StorageHelpers.getStorageRoots(this);
            for (FileInfo fileInfo : fileInfos)
            {
                // fstatvfs needs an open descriptor, closed again after the try. A root that cannot
                // be opened throws, is reported in a toast and is left out of the list, while the
                // other roots still load. A null descriptor also leaves the root out.
                try (ParcelFileDescriptor parcelFileDescriptor =
                        getContentResolver().openFileDescriptor(Uri.fromFile(fileInfo), "r"))
                {
                    if (parcelFileDescriptor != null) {
                        StructStatVfs stat = Os.fstatvfs(parcelFileDescriptor.getFileDescriptor());
                        // Example: f_blocks 1000, f_bavail 250 and f_bsize 4096 give size
                        // 4,096,000 and lastModified 4,096,000 - 1,024,000 = 3,072,000, so for a
                        // root lastModified holds the used bytes.
                        long totalRawSize = stat.f_blocks * stat.f_bsize;
                        long availableRawSize = stat.f_bavail * stat.f_bsize;
                        fileInfo.size = totalRawSize;
                        fileInfo.lastModified = totalRawSize - availableRawSize;
                        storageRoots.add(fileInfo);
                    }
                }
                catch (Exception exception)
                {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // Name order, ignoring case in the default locale.
            Collections.sort(storageRoots, new Comparator<FileInfo>() {
                public int compare(FileInfo f1, FileInfo f2)
                {
                    return f1.getName().toLowerCase(Locale.getDefault()).compareTo(f2.getName().toLowerCase(Locale.getDefault()));
                }
            });

            if (storageRoots.isEmpty())
                noItemsLayout.setVisibility(View.VISIBLE);

            // Second, stable sort: paths ending in "0" get key 0 and move ahead of the rest, and
            // Collections.sort keeps the name order within each group. Example: "/r/b0" comes
            // before "/r/a", while two roots ending in "0" stay alphabetical.
            Collections.sort(storageRoots, new Comparator<FileInfo>() {
                public int compare(FileInfo f1, FileInfo f2)
                {
                    int f1Val = !f1.getAbsolutePath().endsWith("0") ? 1 : 0;
                    int f2Val = !f2.getAbsolutePath().endsWith("0") ? 1 : 0;
                    return f1Val - f2Val;
                }
            });
            storageAdapter = new StorageRootAdapter(this, storageRoots, this, true);
            fileList.setAdapter(storageAdapter);
            if (storageRoots.isEmpty())
                noItemsLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception exception)
        {
            // A failure of the whole listing shows a toast and leaves whichever adapter was
            // attached before.
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens dir and appends its breadcrumb, then lists it off the UI thread. Back navigation uses
     * loadFolder instead, so that no crumb is added there.
     */
    public void openDirectory(ExtendedFile dir)
    {
        noItemsLayout.setVisibility(View.INVISIBLE);
        // isLoading makes back presses and the home crumb do nothing until the new listing is
        // attached.
        isLoading = true;
        isAtStorageRoot = false;
        selectAllButton.setEnabled(true);
        currentDir = dir;
        // pathMap holds only this entry, since both maps are cleared at the end of each call, so
        // the reversed copy into breadcrumbMap yields a single crumb.
        pathMap.put(dir.getAbsolutePath(), new ExtendedFile(dir.getAbsolutePath()));
        List<Map.Entry<String, ExtendedFile>> list = new ArrayList<>(pathMap.entrySet());
        ListIterator<Map.Entry<String, ExtendedFile>> it = list.listIterator(pathMap.size());
        while (it.hasPrevious())
        {
            Map.Entry<String, ExtendedFile> entry = it.previous();
            breadcrumbMap.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, ExtendedFile> entry : breadcrumbMap.entrySet())
        {
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(new StringBuilder(entry.getValue().getName()).append(" / ").toString());
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setPadding(4,4,4,4);
            // The crumb's tag is its ExtendedFile, and findViewWithTag matches tags with equals,
            // so reopening a folder whose crumb is present, as after each task, adds no second
            // crumb when the two files compare equal.
            textView.setTag(entry.getValue());
            if (breadcrumbLayout.findViewWithTag(entry.getValue()) == null)
                breadcrumbLayout.addView(textView);
            // The listener receives the TextView, which carries the folder in its tag.
            textView.setOnClickListener(new FileTagClickListener(this, textView));
        }
        pathMap.clear();
        breadcrumbMap.clear();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // The listing is built in its own list and handed to currentFiles, which the
                    // shown adapter holds, on the UI thread.
                    final ArrayList<ExtendedFile> listed = new ArrayList<>();
                    // The field currentDir is read when the thread runs, not when it was started,
                    // so a later navigation that changes it first decides which folder gets
                    // listed.
                    ExtendedFile[] files = currentDir.listFiles();
                    if (files != null && files.length > 0)
                    {
                        for (ExtendedFile f : files)
                        {
                            // Hidden entries are dropped unless Show_Hid_Files is on.
                            if (showHiddenFiles)
                                listed.add(f);
                            else
                            {
                                if (!f.isHidden())
                                    listed.add(f);
                            }
                        }
                    }

                    // Preferences are re-read on every load so settings changed elsewhere apply to
                    // the next folder shown.
                    loadPreferences();

                    // Two sorts: first by nameSortOrder, then a stable sort with
                    // DirectoryFirstComparator, where entries it ties keep the order from the
                    // first sort.
                    Collections.sort(listed, new SorterDialog.FileComparator(nameSortOrder));
                    Collections.sort(listed, new SorterDialog.DirectoryFirstComparator(folderSortOrder));

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            currentFiles.clear();
                            currentFiles.addAll(listed);
                            // A new adapter is built over currentFiles on every load.
                            thumbnailAdapter = new ThumbnailAdapter(FileIOManActivity.this, currentFiles, FileIOManActivity.this, true, showThumbnails);
                            fileList.setAdapter(thumbnailAdapter);
                            isLoading = false;
                            if (currentFiles.isEmpty())
                                noItemsLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (Exception exception)
                {
                    // A listing error only produces a toast.
                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Same listing as openDirectory without touching the crumbs; onBackPressed removes the last
     * crumb itself before calling it.
     */
    public final void loadFolder(ExtendedFile dir)
    {
        noItemsLayout.setVisibility(View.INVISIBLE);
        isLoading = true;
        isAtStorageRoot = false;
        selectAllButton.setEnabled(true);
        currentDir = dir;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // The listing is built in its own list and handed to currentFiles, which the
                    // shown adapter holds, on the UI thread.
                    final ArrayList<ExtendedFile> listed = new ArrayList<>();
                    ExtendedFile[] files = currentDir.listFiles();
                    if (files != null && files.length > 0)
                    {
                        for (ExtendedFile f : files)
                        {
                            if (showHiddenFiles)
                                listed.add(f);
                            else
                            {
                                if (!f.isHidden())
                                    listed.add(f);
                            }
                        }
                    }

                    loadPreferences();

                    Collections.sort(listed, new SorterDialog.FileComparator(nameSortOrder));
                    Collections.sort(listed, new SorterDialog.DirectoryFirstComparator(folderSortOrder));

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            currentFiles.clear();
                            currentFiles.addAll(listed);
                            thumbnailAdapter = new ThumbnailAdapter(FileIOManActivity.this, currentFiles, FileIOManActivity.this, true, showThumbnails);
                            fileList.setAdapter(thumbnailAdapter);
                            isLoading = false;
                            if (currentFiles.isEmpty())
                                noItemsLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (Exception exception)
                {
                    showToast(FileIOManActivity.this, FileIOManActivity.this, exception.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the screen to plain browsing: hides the action, paste and counter bars and the
     * progress view, stops the loader image, clears pendingAction and the selecting, moving,
     * copying and processing flags, empties the selection and paste lists and forgets pasteSource.
     * It touches views, so the tasks reach it through runOnUiThread.
     */
    public final void resetState()
    {
        actionsLayout.setVisibility(View.INVISIBLE);
        pasteLayout.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressLayout.setVisibility(View.INVISIBLE);
        Glide.with(FileIOManActivity.this).clear(fileInProcImage);
        pendingAction = "";
        isSelecting = false;
        isMoving = false;
        isCopying = false;
        isProcessing = false;
        selectedFiles.clear();
        filesToPaste.clear();
        existingFiles.clear();
        pasteSource = null;
        mainListParams.addRule(RelativeLayout.ABOVE, 0);
        mainListLayout.setLayoutParams(mainListParams);
    }

    /**
     * Static variant used by the home crumb. With no copy or move pending it matches resetState
     * except that pasteSource is left set; while one is pending only the action and counter bars
     * are hidden, so the held selection and the paste bar survive the trip to the roots list.
     */
    public static void resetActionState(FileIOManActivity activity)
    {
        if (!activity.isCopying && !activity.isMoving)
        {
            activity.actionsLayout.setVisibility(View.INVISIBLE);
            activity.pasteLayout.setVisibility(View.INVISIBLE);
            activity.counterLayout.setVisibility(View.INVISIBLE);
            activity.progressBar.setProgress(0);
            activity.progressLayout.setVisibility(View.INVISIBLE);
            Glide.with(activity).clear(activity.fileInProcImage);
            activity.pendingAction = "";
            activity.isSelecting = false;
            activity.isMoving = false;
            activity.isCopying = false;
            activity.isProcessing = false;
            activity.selectedFiles.clear();
            activity.filesToPaste.clear();
            activity.existingFiles.clear();
            activity.mainListParams.addRule(RelativeLayout.ABOVE, 0);
            activity.mainListLayout.setLayoutParams(activity.mainListParams);
        }
        else
        {
            activity.actionsLayout.setVisibility(View.INVISIBLE);
            activity.counterLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deletes children before their folder, since File.delete only removes an empty folder. A
     * child file that will not delete throws IOException and ends the walk; an empty folder or a
     * plain file is deleted in the else branch and throws on failure; a path that does not exist
     * is left alone.
     */
    public final void deleteRecursively(File fileOrDirectory) throws IOException
    {
        if (fileOrDirectory.exists())
        {
            File[] Files = fileOrDirectory.listFiles();
            if (Files != null && Files.length > 0)
            {
                for (File child : Files)
                {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    else
                    {
                        if (!child.delete())
                            throw new IOException("Error deleting content(s), Permission might be denied.");
                    }
                }
            }
            else if (!fileOrDirectory.delete())
                throw new IOException("Error, Permission might be denied.");
            // Runs once the children are gone and removes the folder itself; its result is not
            // checked here.
            fileOrDirectory.delete();
        }
    }

    /**
     * Callable from any thread, because the toast is posted to the activity's UI thread.
     */
    public static void showToast(final FileIOManActivity activity, Context context, final String message)
    {
        activity.runOnUiThread(new FileManagerToastRunnable(activity, context, message));
    }

    /**
     * Units are powers of 1024 and the value keeps two decimals. Example: 1536 bytes gives "1.50
     * Kb" and 5,242,880 gives "5.00 Mb"; anything below 1 Mb, 0 included, is shown in Kb, and
     * sizes of 1 Tb or more return an empty string.
     */
    public final String formatSize(long size)
    {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        float kb = 1024;
        float mb = (kb*1024);
        float gb = (mb*1024);
        float tb = (gb*1024);
        if (size < mb)
            return decimalFormat.format(size / kb) + " Kb";
        else if (size < gb)
            return decimalFormat.format(size / mb) + " Mb";
        else if (size < tb)
            return decimalFormat.format(size / gb) + " Gb";
        else
            return "";
    }

    /**
     * Defaults apply when a key is absent: hidden files off, thumbnails on, "Name_Ascending" and
     * "Ascending". It is called on the listing threads as well as in onCreate.
     */
    public final void loadPreferences()
    {
        showHiddenFiles = prefs.getBoolean("Show_Hid_Files", false);
        showThumbnails = prefs.getBoolean("Show_File_Thumbnail", true);
        nameSortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");
        folderSortOrder = prefs.getString("File_Folder_Order", "Ascending");
    }

    /**
     * Offers fixed ways to open one file. The FileProvider URI is built first, so a file the
     * provider does not cover fails before the dialog appears and only a toast is shown.
     */
    public final void showOpenAsDialog(final ExtendedFile file)
    {
        try
        {
            final Uri fileUri = FileProvider.getUriForFile(this, "com.TelriBex.FileOpsPro.provider", file);
            final Dialog openAsDialog = new Dialog(this);
            Objects.requireNonNull(openAsDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            openAsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            openAsDialog.setContentView(R.layout.dialog_open_as);
            openAsDialog.setCanceledOnTouchOutside(false);
            Button btnText = openAsDialog.findViewById(R.id.btn_open_as_text);
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openAsDialog.dismiss();
                    // The text editor receives the path in the "FilePath" extra. A file whose
                    // getExtension() equals ".txt" may be up to 307200 bytes, shown by formatSize
                    // as "300.00 Kb"; any other file up to 102400 bytes, shown as "100.00 Kb".
                    if (file.getExtension().equals(".txt"))
                    {
                        if (file.length() <= 307200)
                        {
                            Intent txtEditor = new Intent(FileIOManActivity.this, FileIOTextEditorActivity.class);
                            txtEditor.putExtra("FilePath", file.getAbsolutePath());
                            startActivity(txtEditor);
                        }
                        else
                        {
                            showToast(FileIOManActivity.this, FileIOManActivity.this, new StringBuilder("Maximum file size for TXT files is ")
                                    .append(formatSize(307200)).toString());
                        }
                    }
                    else
                    {
                        if (file.length() <= 102400)
                        {
                            Intent txtEditor = new Intent(FileIOManActivity.this, FileIOTextEditorActivity.class);
                            txtEditor.putExtra("FilePath", file.getAbsolutePath());
                            startActivity(txtEditor);
                        }
                        else
                        {
                            showToast(FileIOManActivity.this, FileIOManActivity.this, new StringBuilder("Maximum file size is ")
                                    .append(formatSize(102400)).toString());
                        }
                    }
                }
            });
            // The HTML, image, audio and video buttons each send ACTION_VIEW with one fixed MIME
            // type and read permission on the URI.
            Button btnHTML = openAsDialog.findViewById(R.id.btn_open_as_html);
            btnHTML.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                        openAsDialog.dismiss();
                        Intent openIntent = new Intent();
                        openIntent.putExtra(Intent.EXTRA_TITLE, "HTML Viewer");
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openIntent.setAction(android.content.Intent.ACTION_VIEW);
                        openIntent.setDataAndType(fileUri, "text/html");
                        startActivity(openIntent);
                }
            });
            Button btnImage = openAsDialog.findViewById(R.id.btn_open_as_image);
            btnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openAsDialog.dismiss();
                    Intent openIntent = new Intent();
                    openIntent.putExtra(Intent.EXTRA_TITLE, "Image Viewer");
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    openIntent.setAction(android.content.Intent.ACTION_VIEW);
                    openIntent.setDataAndType(fileUri, "image/*");
                    startActivity(openIntent);
                }
            });
            Button btnAudio = openAsDialog.findViewById(R.id.btn_open_as_audio);
            btnAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openAsDialog.dismiss();
                    Intent openIntent = new Intent();
                    openIntent.putExtra(Intent.EXTRA_TITLE, "Audio Player");
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    openIntent.setAction(android.content.Intent.ACTION_VIEW);
                    openIntent.setDataAndType(fileUri, "audio/*");
                    startActivity(openIntent);
                }
            });
            Button btnVideo = openAsDialog.findViewById(R.id.btn_open_as_video);
            btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openAsDialog.dismiss();
                    Intent openIntent = new Intent();
                    openIntent.putExtra(Intent.EXTRA_TITLE, "Video Player");
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    openIntent.setAction(android.content.Intent.ACTION_VIEW);
                    openIntent.setDataAndType(fileUri, "video/*");
                    startActivity(openIntent);
                }
            });
            // Auto select asks the content resolver for the type, as a plain tap does, and shows a
            // toast when starting the intent fails.
            Button btnAutoSelect = openAsDialog.findViewById(R.id.btn_open_as_auto_select);
            btnAutoSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openAsDialog.dismiss();
                    try
                    {
                        ContentResolver cr = getContentResolver();
                        String mime = cr.getType(fileUri);
                        Intent openIntent = new Intent();
                        openIntent.putExtra(Intent.EXTRA_TITLE, "FileOps");
                        openIntent.setAction(android.content.Intent.ACTION_VIEW);
                        openIntent.setDataAndType(fileUri, mime);
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(openIntent);
                    }
                    catch (Exception exception)
                    {
                        showToast(FileIOManActivity.this, FileIOManActivity.this, "Could not find external app to open file, You might need to install an app to open it");
                    }
                }
            });
            openAsDialog.show();
        }
        catch (Exception exception)
        {
            runOnUiThread(new FileManagerToastRunnable(this, this, exception.getMessage()));
        }
    }

    /**
     * Terminate only clears isProcessing; the running task sees it before its next top-level
     * entry, skips the rest and then runs its usual reset and reload. Cancel just closes the
     * dialog and the task goes on.
     */
    public final void showCancelProcessingDialog()
    {
        final Dialog cancelProcessingDialog = new Dialog(this);
        Objects.requireNonNull(cancelProcessingDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        cancelProcessingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelProcessingDialog.setContentView(R.layout.dialog_file_manager_cancel_processing);
        Button terminateButton = cancelProcessingDialog.findViewById(R.id.btn_file_manager_cancel_processing_terminate);
        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                isProcessing = false;
                cancelProcessingDialog.dismiss();
                showToast(FileIOManActivity.this, FileIOManActivity.this, "Process is being terminated");

            }
        });
        Button cancelButton = cancelProcessingDialog.findViewById(R.id.btn_file_manager_cancel_processing_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                cancelProcessingDialog.dismiss();
            }
        });
        cancelProcessingDialog.show();
    }

    /**
     * Returns a file's length, or for a folder the sum of length() over every entry below it,
     * found by a breadth-first walk over a queue; subfolders add their own length() too. A null or
     * missing file gives 0, as does an empty folder. Example: a folder holding a 100 byte file and
     * an empty subfolder gives 100 plus the subfolder's length().
     */
    @SuppressWarnings("ConstantConditions")
    public long calculateSize(ExtendedFile file)
    {
        long size = 0;
        if (file != null && file.exists())
        {
            if (!file.isDirectory())
                return file.length();
            else
            {
                LinkedList<ExtendedFile> Files = new LinkedList<>();
                Files.add(file);
                while (!Files.isEmpty())
                {
                    ExtendedFile currentFile = Files.remove(0);
                    if (!currentFile.exists())
                        continue;
                    ExtendedFile[] containedFiles = currentFile.listFiles();
                    if (containedFiles == null || containedFiles.length == 0)
                        continue;
                    for(ExtendedFile f : containedFiles)
                    {
                        size += f.length();
                        if (f.isDirectory())
                            Files.add(f);
                    }
                }
            }
        }
        return size;
    }

    /**
     * With fileOnly true the whole path is kept, and with false it is cut at its last slash;
     * either way every colon then becomes a slash. Example: "/s/docs/a.txt" with false gives
     * "/s/docs"; a path without a slash is cut at its first colon, and one with neither makes
     * substring throw.
     */
    @SuppressWarnings("ConstantConditions")
    public final String formatLocation(String fullPath, boolean fileOnly)
    {
        if (!fileOnly)
        {
            int lastForwardSlash = fullPath.lastIndexOf("/");
            if (lastForwardSlash != -1)
                fullPath = fullPath.substring(0, lastForwardSlash);
            else
            {
                int firstColon = fullPath.indexOf(":");
                fullPath = fullPath.substring(0, firstColon);
            }
        }

        return fullPath.replace(":", "/");
    }

    /**
     * Counts the selected folders and switches share, details and open-as. Exactly one folder
     * turns share and open-as off and details on; no folder turns share and details on and leaves
     * open-as as the caller set it; two or more turn all three off. Example: one folder plus one
     * file counts 1, so share is off even though a file is selected.
     */
    public final void updateActionButtons()
    {
        int directoryCount = 0;
        for (ExtendedFile file : selectedFiles)
        {
            if (file.isDirectory())
                directoryCount++;
        }
        if (directoryCount == 1)
        {
            shareButton.setEnabled(false);
            shareButton.setTextColor(Color.RED);
            openAsButton.setEnabled(false);
            openAsButton.setTextColor(Color.RED);
            detailsButton.setEnabled(true);
            detailsButton.setTextColor(Color.WHITE);
        }
        else if (directoryCount < 2)
        {
            shareButton.setEnabled(true);
            shareButton.setTextColor(Color.WHITE);
            detailsButton.setEnabled(true);
            detailsButton.setTextColor(Color.WHITE);
        }
        else
        {
            shareButton.setEnabled(false);
            shareButton.setTextColor(Color.RED);
            detailsButton.setEnabled(false);
            detailsButton.setTextColor(Color.RED);
            openAsButton.setEnabled(false);
            openAsButton.setTextColor(Color.RED);
        }
    }

    //endregion
}
