/*
 * Binds a list of ExtendedFile entries to RecyclerView rows that show name, modification date,
 * size, an icon and a checkbox. onCreateViewHolder inflates a row and wraps it in FileViewHolder,
 * and onBindViewHolder fills the row from items at the given position. The icon depends on the
 * mode: in thumbnail mode, image rows get a system thumbnail fetched through a content URI. Each
 * bind re-attaches checkbox listeners tied to that row's file. Row clicks are handed to the
 * listener, cast to SingleFilePickerDialog, whose own file list is indexed by the clicked
 * position.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.util.AppHelpers;
import app.main.file.browser.picker.SingleFilePickerDialog;
import app.fileio.file.ExtendedFile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter that lists files and folders in a RecyclerView.
 */

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate nothing itself but to build content URIs, query thumbnails and show error
     * toasts.
     */
    public Context context;
    /**
     * Holds the caller's list by reference, so changes the caller makes appear after a notify
     * call.
     */
    public ArrayList<ExtendedFile> items;
    public FileSelectListener listener;
    /**
     * clickable is read only in the FileViewHolder constructor, so changing it affects only
     * holders created afterwards.
     */
    public boolean thumbnailMode,clickable;
    /**
     * Requested thumbnail size passed to getDocumentThumbnail.
     */
    public Point thumbSize;
    /**
     * Shared across binds and overwritten by each image row, so it only ever holds the most
     * recently fetched bitmap.
     */
    public Bitmap thumbnail=null;
    /**
     * Every bind appends the row's box, so a recycled box can be listed more than once.
     */
    public ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Declares no methods; the holder casts it to SingleFilePickerDialog to reach the picker's
     * state.
     */
    public interface FileSelectListener {
    }

    /**
     * @param context         the android context
     * @param files           an Arraylist of File(s)
     * @param listener        the callback for File selection
     * @param enableClickable whether the file selector is clickable
     * @param thumbnailMode   whether to show thumbnails for file icons
     */
    public FileListAdapter(Context context, ArrayList<ExtendedFile> files, FileSelectListener listener,
                           boolean enableClickable, boolean thumbnailMode) {
        this.context = context;
        clickable = enableClickable;
        items = files;
        this.listener = listener;
        this.thumbSize = new Point(45, 45);
        this.thumbnailMode = thumbnailMode;
        this.context.getContentResolver();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is not attached to parent here, because RecyclerView adds it itself.
        View itemView = AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item,
                parent, false/*attachRoot*/);
        return new FileViewHolder(itemView, listener, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        // Any exception while binding is shown as a short toast, and the row stays partly filled.
        try {
            ExtendedFile current = items.get(position);
            // The extension is cut after its last dot. For example, ".txt" gives "txt", and "txt"
            // also gives "txt" because lastIndexOf returns -1. An empty extension keeps "?".
            String ext = "?";
            if (!current.getExtension().equals("")) {
                ext = current.getExtension().substring
                        (current.getExtension().lastIndexOf(".") + 1);
            }
            viewHolder.fileName.setText(current.getName());
            Date lastModified = new Date(current.lastModified());
            // Date.toString uses the default time zone and a fixed English-style format.
            viewHolder.modifiedDate.setText(lastModified.toString());
            if (thumbnailMode) {
                if (current.isDirectory()) {
                    viewHolder.icon.setImageResource(R.drawable.ic_yellow_folder);
                    viewHolder.extensionLabel.setText("");
                    viewHolder.fileSize.setText("Folder");
                    // INVISIBLE keeps the checkbox's space, so folder rows stay aligned with file
                    // rows.
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                } else {
                    String mime = null;
                    // MimeTypeMap works on the file's string form, and the extension is
                    // lower-cased because its table is keyed in lower case.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(current.toString());
                    if (extension != null) {
                        mime = MimeTypeMap.getSingleton().
                                getMimeTypeFromExtension(extension.toLowerCase());
                    }
                    if (mime== null) {
                        mime = "image/*";
                    }
                    if (mime.startsWith("image")) {
                        // getUriForFile throws for files outside the provider's configured paths,
                        // which lands in the catch and shows a toast.
                        Uri uri = FileProvider.getUriForFile(context,
                                "com.TelriBex.FileOpsPro.provider", current);
                        thumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(),
                                uri, thumbSize, null);
                        // A null thumbnail falls back to the document icon, with the extension
                        // drawn over it.
                        if (thumbnail != null) {
                            viewHolder.icon.setImageBitmap(thumbnail);
                            viewHolder.extensionLabel.setText("");
                        } else {
                            viewHolder.icon.setImageResource(R.drawable.ic_doc_vector); // use placeholder instead
                            viewHolder.extensionLabel.setText(ext);
                        }
                    } else {  // not an image, use the document icon
                        viewHolder.icon.setImageResource(R.drawable.ic_doc_vector);
                        viewHolder.extensionLabel.setText(ext);
                    }
                    // The length is turned into a string only because formatSize parses a string
                    // back to long.
                    viewHolder.fileSize.setText(formatSize(String.valueOf(current.length())));
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
            } else { // details mode
                // Details mode never queries thumbnails; every file shares the generic document
                // icon.
                if (current.isDirectory()) {
                    viewHolder.icon.setImageResource(R.drawable.ic_yellow_folder);
                    viewHolder.extensionLabel.setText("");
                    viewHolder.fileSize.setText("Folder");
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                 } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_generic_document);
                    viewHolder.extensionLabel.setText(ext);
                    viewHolder.fileSize.setText(formatSize(String.valueOf(current.length())));
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
            }
            // The tag embeds the bind-time position so that onClick can locate this box with
            // findViewWithTag.
            viewHolder.checkBox.setTag("FMItemCB" + position);
            checkBoxes.add(viewHolder.checkBox);
            // Removes the listener from an earlier bind of this recycled box, so it cannot act on
            // the previous file.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // setSelected only changes the view's selected state; the checked state is set
            // separately below.
            viewHolder.checkBox.setSelected(current.selected);
            viewHolder.checkBox.setOnCheckedChangeListener(new FileListCheckListener(this, current));
            // This runs after the new listener is attached, so FileListCheckListener is notified
            // whenever the recycled box's state differs from current.selected.
            viewHolder.checkBox.setChecked(current.selected);
            // The position is captured now, so the listener keeps this index even if items shift
            // later.
            viewHolder.checkBox.setOnClickListener(new FileListClickListener(this, position));
        } catch (Exception e){
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows items directly, so any change to the list needs a notify call before
        // the next layout.
        return items.size();
    }

    /**
     * Looks up the row's views once, and registers the row click handlers only when the adapter
     * was clickable at creation time.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        public TextView fileName, fileSize,modifiedDate, extensionLabel;
        public ImageView icon;
        public CheckBox checkBox;
        public FileSelectListener listener;

        public FileViewHolder(View itemView, FileSelectListener listener, FileListCheckListener checkListener) {
            super(itemView);
            fileName = itemView.findViewById(R.id.txtFileName);
            fileSize = itemView.findViewById(R.id.txtFileSize);
            modifiedDate = itemView.findViewById(R.id.txtFileModDate);
            icon = itemView.findViewById(R.id.file_image);
            extensionLabel = itemView.findViewById(R.id.txt_icon_extension);
            checkBox = itemView.findViewById(R.id.item_check_box);
            this.listener = listener;
            if (clickable) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // While an update is pending this can be NO_POSITION (-1); the get below then throws
            // and a toast is shown.
            int position = getAdapterPosition();
            // The listener must be a SingleFilePickerDialog. The cast is outside the try, so any
            // other type throws from onClick.
            SingleFilePickerDialog explorer = (SingleFilePickerDialog) listener;
            try {
                // Positions index the dialog's files, not this adapter's items, so both
                // lists must hold the same order.
                ExtendedFile item = explorer.files.get(position);
                // findViewWithTag searches v and its children; box is null if no child carries
                // this tag.
                CheckBox box = v.findViewWithTag("FMItemCB" + position);
                // A folder opens in the picker. A file becomes the single checked entry and is
                // stored as the picker's selection, with its absolute path as the name.
                if (item.isDirectory()) {
                    explorer.openDirectory(item);
                } else {
                    explorer.checkExclusively(explorer.checkBoxes, box);
                    explorer.selectedFile = item;
                    explorer.selectedName = item.getAbsolutePath();
                }
            } catch (Exception ex) {
                AppHelpers.showErrorToast(ex, explorer.getContext(), Toast.LENGTH_LONG);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows it.
            getAdapterPosition();
            return true;
        }
    }

    /**
     * Parses a decimal byte count and scales it by powers of 1024. For example, 1536 is passed on
     * as 1.5 with " Kb", and 500 becomes about 0.49 Kb, since anything under 1 MiB uses Kb. Sizes
     * of 1 TiB (1099511627776) or more return an empty string. Non-numeric input throws
     * NumberFormatException.
     */
    public final String formatSize(String s) {
        long size = Long.parseLong(s);
        StringBuilder strBuf = new StringBuilder();
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < (1024 * 1024)) {
            return AppHelpers.formatAppend(df, size / 1024F, strBuf, " Kb");
        } else if (size < (1024 * 1024 * 1024)) {
            return AppHelpers.formatAppend(df, size / (1024F * 1024F), strBuf, " Mb");
        } else if (size < ((long) 1024 * 1024 * 1024 * 1024)) {
            return AppHelpers.formatAppend(df, size / (1024F * 1024 * 1024), strBuf, " Gb");
        }
        return "";
    }
}
