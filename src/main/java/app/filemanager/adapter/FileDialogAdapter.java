/*
 * Shows a list of FileItem rows in a dialog, each with the item's name, its documentId in the path
 * view, and either "Folder" or a size string. onCreateViewHolder inflates a row and hands it the
 * adapter's callback. onBindViewHolder fills the three text views, and formatSize turns the
 * numeric text kept in item.path into a Kb, Mb or Gb figure. Rows react to taps only when the
 * adapter was built with clickable set to true, and then pass the row's current adapter position
 * and view to the callback.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.model.FileItem;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileDialogAdapter extends RecyclerView.Adapter {

    /**
     * Backing list read by position on every bind; its size is the row count, so it must not be
     * null.
     */
    public ArrayList<FileItem> items;
    public DialogItemCallback callback;
    /**
     * Read by each holder's constructor, so changing it later only affects holders created
     * afterwards.
     */
    public boolean clickable;

    public interface DialogItemCallback{
        void onItemClick(int position, View view);
    }

    /**
     * The context argument is not stored, and records is kept by reference, so later changes to
     * that list show up after the adapter is notified.
     */
    public FileDialogAdapter(Context context, ArrayList<FileItem> records, DialogItemCallback callback, boolean isClickable){
        this.clickable = isClickable;
        this.items = records;

        this.callback = callback;
    }

    @Override
    public int getItemCount(){ return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = (AppHelpers.inflateLayout(parent, R.layout.file_dialog_context_list_item, parent, false));
        return new DialogViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DialogViewHolder viewHolder = (DialogViewHolder) holder;

        // Only NullPointerException is caught here; a null item or missing view logs a debug line
        // and leaves the row with whatever text was already set.
        try
        {
            FileItem item = items.get(position);
            String name = item.name;
            String path = item.documentId;

            viewHolder.nameView.setText(name);
            viewHolder.pathView.setText(path);
            if(item.isDirectory())
                viewHolder.sizeView.setText("Folder");
            else
            {
                // A directory never reaches formatSize, so a folder's size text need not be
                // numeric.
                String size = formatSize(item);
                viewHolder.sizeView.setText(size);
            }


        } catch (NullPointerException ex){
            Log.d("FileListContextAdapter", "onBindViewHolder: Null Pointer: " + ex.getMessage());
        }

    }

    /**
     * path (the size text) must be a decimal byte count; non-numeric text throws NumberFormatException past
     * the NullPointerException catch. Units are base 1024: 2097152 bytes falls in the Mb branch as
     * 2.0, and 1 TiB or more yields "".
     */
    public final String formatSize(FileItem item) {
        long size = Long.parseLong(item.path);
        DecimalFormat format = new DecimalFormat("0.00");

        // Converting to float keeps the comparisons and divisions in floating point, so 1536 bytes
        // gives 1.5 rather than an integer-truncated 1.
        float flSize = (float) size;

        // A size below 1 MiB goes here, including 0 and any negative value; 512 bytes is passed on
        // as 0.5 with " Kb".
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



    /**
     * An inner (non-static) class, so it reads the enclosing adapter's clickable field when each
     * holder is built.
     */
    public class DialogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView nameView;
        public TextView pathView;
        public TextView sizeView;
        public DialogItemCallback callback;

        public DialogViewHolder(View itemView, DialogItemCallback callback) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_file_name_activity_item);
            pathView = (TextView) itemView.findViewById(R.id.txt_file_path_activity_item);
            sizeView = (TextView) itemView.findViewById(R.id.txt_file_size_activity_item);



            this.callback = callback;


            // Only clickable adapters install the listener, so rows of a non-clickable list ignore
            // taps and the callback is never called.
            if (clickable) {
                itemView.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            // The position is looked up at tap time, so it reflects moves made since the row was
            // bound.
            callback.onItemClick(getAdapterPosition(), view);
        }
    }
}
