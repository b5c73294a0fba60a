/*
 * Lists FileItem rows for a file picker built on DocumentsContract, showing the name, a date, a
 * size or "Folder", and an icon that can be a document thumbnail. onBindViewHolder picks the icon
 * and text by selectionMode and item type. It then wires the row checkbox to a
 * FileManagerCheckListener, which mirrors its state into item.selected, and to a
 * FileManagerClickListener. Row taps go through FileViewHolder, which opens folders or selects
 * files in the SafFilePickerDialog passed in as the listener, and formatSize parses item.path for
 * file sizes.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.solraren.SafFilePickerDialog;
import app.model.FileItem;
import app.util.AppHelpers;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileManagerAdapter extends RecyclerView.Adapter {

    public Context context;

    /**
     * Appended to on every bind, so it grows with each rebind and can hold the same box more than
     * once.
     */
    public ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    public ArrayList<FileItem> items;
    public ItemListener listener;
    public boolean clickable;
    /**
     * The requested thumbnail size in pixels, 45 by 45, passed to getDocumentThumbnail.
     */
    public Point thumbSize;
    public boolean selectionMode;

    /**
     * Shared by all rows: each image bind overwrites it, so it only holds the most recent
     * thumbnail.
     */
    public Bitmap thumbnail = null;

    public interface ItemListener {
    }

    public FileManagerAdapter(Context context, ArrayList<FileItem> items, ItemListener listener, boolean isClickable, boolean selectionMode){
        this.context = context;
        this.clickable = isClickable;
        this.items = items;

        this.listener = listener;

        thumbSize = new Point(45,45);

        this.selectionMode = selectionMode;

        this.context.getContentResolver();


    }

    @Override
    public int getItemCount(){ return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = (AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item, parent, false));
        return new FileViewHolder(view, listener, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;

        try
        {
            FileItem item = items.get(position);
            // "?" is the extension text for files whose getExtension() is empty.
            String extension = "?";
            String name = item.name;
            String path = item.path;

            // getSize() parses sizeText, which the pickers fill from the document's last_modified.
            Date fileDate = new Date(item.getSize());



            if(!item.getExtension().equals("")){
                // Keeps the text after the last dot, so ".pdf" gives "pdf"; with no dot,
                // lastIndexOf returns -1 and the whole string is kept.
                extension = item.getExtension().substring(item.getExtension().lastIndexOf(".") + 1);
            }

            viewHolder.nameView.setText(name);
            viewHolder.dateView.setText(fileDate.toString());
            // Only selection mode tries thumbnails; outside it, every file gets the generic
            // document icon.
            if(selectionMode){
                String mime = item.mimeType;
                if(!item.isDirectory()) {
                    // formatSize parses item.path as a byte count; a NumberFormatException here is
                    // not caught by the NullPointerException handler below.
                    String size = formatSize(path);
                    viewHolder.sizeView.setText(size);
                    // A null mimeType throws here and ends the bind through the
                    // NullPointerException handler.
                    if(mime.startsWith("image")) {
                        Uri imageId = item.uri;
                        try {
                            thumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(), imageId, thumbSize, null);
                        } catch (FileNotFoundException e) {
                            thumbnail = null;
                            e.printStackTrace();
                        }
                        // A null thumbnail, whether returned by the provider or set in the catch,
                        // falls back to the document icon with the extension text.
                        if (thumbnail != null) {
                            viewHolder.iconView.setImageBitmap(thumbnail);
                            viewHolder.extensionView.setText("");
                        }else{
                            viewHolder.iconView.setImageResource(R.drawable.ic_doc_vector);
                            viewHolder.extensionView.setText(extension);
                        }
                    }else{
                        viewHolder.iconView.setImageResource(R.drawable.ic_doc_vector);
                        viewHolder.extensionView.setText(extension);
                    }
                }else{
                    viewHolder.iconView.setImageResource(R.drawable.ic_yellow_folder);
                    viewHolder.extensionView.setText("");
                    viewHolder.sizeView.setText("Folder");
                }

            }else {

                if (!item.isDirectory()) {
                    viewHolder.iconView.setImageResource(R.drawable.ic_generic_document);
                    viewHolder.extensionView.setText(extension);
                    String size = formatSize(path);
                    viewHolder.sizeView.setText(size);

                } else {
                    viewHolder.iconView.setImageResource(R.drawable.ic_yellow_folder);
                    viewHolder.extensionView.setText("");
                    viewHolder.sizeView.setText("Folder");
                }
            }


            //Multi Select Listener stuff
            viewHolder.checkBox.setTag("FMItemCB" + position);
            checkBoxes.add(viewHolder.checkBox);
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            //This is the crux - clearing out callback first
            viewHolder.checkBox.setSelected(item.selected);
            // The new listener replaces the old one before setChecked, so the checked state is
            // written to this row's item and not to the item the recycled view showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(new FileManagerCheckListener(this, item));
            //and then changing the boolean
            viewHolder.checkBox.setChecked(item.selected);
            // Holds the bind-time position, which must still index the dialog's entries when the
            // box is tapped.
            viewHolder.checkBox.setOnClickListener(new FileManagerClickListener(this, position));
        } catch (NullPointerException ex) {
            // A NullPointerException anywhere in binding is shown as a short toast, leaving the
            // row partly updated.
            String debugMsg = "onBindViewHolder: Null Pointer: " + ex.getMessage();
            Toast.makeText(context, debugMsg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses base-1024 units: sizes under 1 MiB are shown in Kb (1536 gives 1.5 Kb), under 1 GiB in
     * Mb, and under 1 TiB in Gb; anything larger gives "". Non-numeric text throws
     * NumberFormatException.
     */
    public final String formatSize(String sizeText) {
        long size = Long.parseLong(sizeText);
        DecimalFormat format = new DecimalFormat("0.00");

        float flSize = (float) size;

        if (flSize < (1024 * 1024)) {
            return AppHelpers.formatAppend(format, (flSize / 1024), new StringBuilder(), " Kb");
        } else if (flSize < (1024 * 1024 * 1024)) {
            return AppHelpers.formatAppend(format, (flSize / (1024 * 1024)), new StringBuilder(), " Mb");
        } else if (flSize < (1024L * 1024 * 1024 * 1024)) {
            return AppHelpers.formatAppend(format, (flSize / (1024 * 1024 * 1024)), new StringBuilder(), " Gb");
        } else {
            return "";
        }
    }



    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameView;
        public TextView sizeView;
        public TextView dateView;
        public TextView extensionView;
        public ItemListener listener;
        public CheckBox checkBox;
        public ImageView iconView;

        public FileViewHolder(View itemView, ItemListener listener, FileManagerCheckListener checkListener) {
            super(itemView);

            nameView = itemView.findViewById(R.id.txtFileName);
            sizeView = itemView.findViewById(R.id.txtFileSize);
            dateView = itemView.findViewById(R.id.txtFileModDate);
            iconView = itemView.findViewById(R.id.file_image);
            extensionView = itemView.findViewById(R.id.txt_icon_extension);
            checkBox = itemView.findViewById(R.id.item_check_box);

            this.listener = listener;
            // Click and long-click listeners are installed only for clickable adapters, based on
            // the field's value when the holder is created.
            if (clickable) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The listener must be a SafFilePickerDialog; this cast runs before the try block.
            SafFilePickerDialog dialog = (SafFilePickerDialog) listener;
            try {
                // Indexes dialog.entries, not items, so both lists must share the same order.
                FileItem item = dialog.entries.get(position);
                // Rebuilds the bind-time tag from the current position to find this row's
                // checkbox.
                CheckBox box = view.findViewWithTag("FMItemCB" + position);
                // Folders are opened, files are selected
                if (item.isDirectory()) {
                    dialog.openFolder(item);
                } else {
                    // A tap on a file row selects it the same way a tap on its checkbox does in
                    // FileManagerClickListener.
                    dialog.checkOnly(dialog.checkBoxes, box);
                    dialog.selectedEntry = item;
                    dialog.selectedPath = item.documentId;
                }
            } catch (Exception e) {
                AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Long clicks are consumed without further action
            getAdapterPosition();
            // Returning true marks the long click as handled, so a click is not also delivered for
            // it.
            return true;
        }
    }
}
