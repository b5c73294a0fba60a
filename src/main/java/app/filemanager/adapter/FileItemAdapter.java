/*
 * Binds a list of FileItem rows into RecyclerView rows, choosing an icon, extension badge, size
 * text and date text for each item, and passes row clicks, long clicks and checkbox events on to
 * an OnItemActionListener. onCreateViewHolder inflates one row layout and builds an inner
 * FileItemViewHolder, which wires click handling only if the adapter's clickable flag is set at
 * that moment. onBindViewHolder picks one of three looks: files in selection mode (with an image
 * thumbnail when the content resolver supplies one), files outside selection mode, and folders.
 * The items list, selectionMode flag and thumbnail field are adapter state read on every bind, so
 * rows already bound keep their look until they are bound again.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.model.FileItem;
import app.util.AppHelpers;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is responsible for populating and displaying the file list in file manager.
 */
public class FileItemAdapter extends RecyclerView.Adapter {

    /**
     * Backing list read by getItemCount and by each bind; positions handed to the listener index
     * into it.
     */
    public ArrayList<FileItem> items;
    public interface OnItemActionListener {
        void onItemClick(int position, View view);

        void onItemLongClick(int position, View view);

        void onItemCheck(int position, View view);
    }

    public Context context;
    public OnItemActionListener listener;
    public boolean clickable;
    public Point thumbSize;
    /**
     * Holds the most recently loaded thumbnail and is shared by all binds, so each image bind
     * clears it before loading.
     */
    public Bitmap thumbnail = null;
    /**
     * When true, non-folder rows show a thumbnail for images or a document icon; when false they
     * show a generic document icon.
     */
    public boolean selectionMode;

    /**
     * Custom RecyclerView Adapter that populates a file list with items represented by a custom view holder class
     *
     * @param context         Current context
     * @param items           Array list of file items to be displayed
     * @param listener        Click listener
     * @param clickable       True if item is clickable
     * @param selectionModeOn True if in selection mode
     */
    public FileItemAdapter(Context context, ArrayList<FileItem> items, OnItemActionListener listener, boolean clickable, boolean selectionModeOn) {
        this.context = context;
        this.clickable = clickable;
        this.items = items;
        this.listener = listener;
        // Size hint passed to getDocumentThumbnail, so every image thumbnail is requested at 45 by
        // 45.
        this.thumbSize = new Point(45, 45);
        this.selectionMode = selectionModeOn;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item, parent, false);
        // The holder's constructor does not use its third argument, so null is passed.
        return new FileItemViewHolder(view, listener, null);
    }


    /**
     * Populate list view with content, set proper document thumbnails
     *
     * @param holder   ViewHolder instance
     * @param position Current position in the list
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileItemViewHolder fileHolder = (FileItemViewHolder) holder;
        try {
            FileItem item = items.get(position);

            // "?" stays as the badge when the item's extension is empty.
            String extension = "?";

            if (!item.getExtension().equals("")) {
                // Keeps only the text after the last dot: "file.pdf" gives "pdf" and ".png" gives
                // "png". A string with no dot is kept whole, since lastIndexOf returns -1 and
                // substring(0) is the full string.
                extension = item.getExtension().substring((item.getExtension().lastIndexOf(".") + 1));
            }

            fileHolder.nameText.setText(item.name);

            // The listings fill sizeText with the last-modified time (the byte size goes to path),
            // so getSize() gives the modification date here.
            Date date = new Date(item.getSize());

            fileHolder.dateText.setText(date.toString());


            if (selectionMode && !item.isDirectory()) {

                // path carries the byte count as text, which formatFileSize parses into a long.
                fileHolder.sizeText.setText(formatFileSize(item.path));

                if (item.mimeType.startsWith("image")) {
                    // Cleared first so that a failed lookup leaves null and this row falls back to
                    // the icon instead of reusing a bitmap from an earlier row.
                    thumbnail = null;
                    try {
                        thumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(), item.uri, thumbSize, null);
                    } catch (FileNotFoundException e) {
                        // A missing document is only logged; thumbnail stays null, so the icon
                        // branch below is taken.
                        e.printStackTrace();
                    }

                    if (thumbnail != null) {
                        fileHolder.iconImage.setImageBitmap(thumbnail);
                        // The badge is blanked when a real thumbnail is shown.
                        fileHolder.extensionText.setText("");
                    } else {
                        fileHolder.iconImage.setImageResource(R.drawable.ic_doc_vector);
                        fileHolder.extensionText.setText(extension);
                    }
                } else {
                    fileHolder.iconImage.setImageResource(R.drawable.ic_doc_vector);
                    fileHolder.extensionText.setText(extension);
                }
            } else if (!selectionMode && !item.isDirectory()) {
                fileHolder.iconImage.setImageResource(R.drawable.ic_generic_document);
                fileHolder.extensionText.setText(extension);
                fileHolder.sizeText.setText(formatFileSize(item.path));
            } else {
                fileHolder.iconImage.setImageResource(R.drawable.ic_yellow_folder);
                fileHolder.extensionText.setText("");
                fileHolder.sizeText.setText("Folder");
            }

            fileHolder.checkBox.setTag("FMItemCB" + position);
            // Drops the check listener a recycled holder may still carry from its previous item
            // before this item's state is applied.
            fileHolder.checkBox.setOnCheckedChangeListener(null);
            fileHolder.checkBox.setSelected(item.selected);

            fileHolder.checkBox.setOnCheckedChangeListener(new ItemCheckListener(this, item));
            fileHolder.checkBox.setChecked(item.selected);
            // Checkbox taps also get a click listener tied to this row's position, separate from
            // the check-state listener.
            fileHolder.checkBox.setOnClickListener(new ItemClickListener(this, position));


        } catch (NullPointerException e) {
            // A null anywhere in the item or the holder ends the bind with a short toast, and the
            // views not yet set keep their earlier content.
            Toast.makeText(context, "onBindViewHolder: Null Pointer: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns file size in formatted form
     *
     * @param sizeString Raw file size
     * @return String Formatted file size
     */
    public final String formatFileSize(String sizeString) {
        // The input is parsed as a whole byte count in base 10.
        long size = Long.parseLong(sizeString);
        String appendix = "";
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // Below 1 MiB every size is shown in Kb, including sizes under 1 KB: 512 bytes gives the
        // value 0.5, which the 0.00 pattern renders as 0.50, and 1536 bytes gives 1.50.
        if ((float) size < 1024 * 1024) {
            // Converts to Kb
            return AppHelpers.formatAppend(decimalFormat, (float) size / 1024, new StringBuilder(), appendix = " Kb");
        }

        // From 1 MiB up to just under 1 GiB the size is divided by 1,048,576, so 5,242,880 bytes
        // shows as 5.00 Mb.
        if ((float) size < 1024 * 1024 * 1024) {
            // Converts to Mb
            return AppHelpers.formatAppend(decimalFormat, (float) size / (1024 * 1024), new StringBuilder(), appendix = " Mb");
        }


        // The L makes the product a long; in int arithmetic 1024 to the fourth power overflows to
        // 0.
        if ((float) size < 1024L * 1024 * 1024 * 1024) {
            // Converts to Gb
            return AppHelpers.formatAppend(decimalFormat, (float) size / (1024 * 1024 * 1024), new StringBuilder(), appendix = " Gb");
        }

        // Sizes of 1 TiB or more take none of the unit branches and reach this return.
        return appendix;
    }


   /**
    * Inner class, so its constructor reads the adapter's clickable flag. Holders created while
    * that flag is false never get click or long-click handlers, even if it changes later.
    */
   public class FileItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameText, sizeText, dateText, extensionText;
        public ImageView iconImage;
        public CheckBox checkBox;
        public OnItemActionListener listener;

        public FileItemViewHolder(View itemView, OnItemActionListener listener, ItemCheckListener itemCheckListener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txtFileName);
            sizeText = itemView.findViewById(R.id.txtFileSize);
            dateText = itemView.findViewById(R.id.txtFileModDate);
            iconImage = itemView.findViewById(R.id.file_image);
            extensionText = itemView.findViewById(R.id.txt_icon_extension);
            checkBox = itemView.findViewById(R.id.item_check_box);
            this.listener = listener;

            if (clickable) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can differ from the
            // position at bind time after inserts or removals.
            listener.onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no ordinary click is delivered for it.
            listener.onItemLongClick(getAdapterPosition(), view);
            return true;
        }
    }

}
