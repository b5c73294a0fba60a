package app.filelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;

/***********************************************************************************************
 * RecyclerView.Adapter for showing a list of files. Requires Context, an ArrayList of
 * ExtendedFile, an ItemClickListener, and a boolean called selectable.
 *
 * The getItemCount function reports the number of files in the list.
 *
 * The onCreateViewHolder function inflates the framework for each item to be displayed,
 * and reports it as a ViewHolder to be used to display each item.
 *
 * The onBindViewHolder function sends the data for each item to be displayed.  This function is
 * called as each item is scrolled into view.
 *
 * The ViewHolder class handles items in the list.  It assigns the attributes of each item in
 * the list, then passes clicks on the item to the ItemClickListener.
 *
 **********************************************************************************************/

public class FileChooserAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<ExtendedFile> files;
    public ItemClickListener listener;
    public boolean selectable;

    /**
     * The list is stored as given, so changes to it show only after the adapter is notified.
     */
    public FileChooserAdapter(Context context, ArrayList<ExtendedFile> files, ItemClickListener listener, boolean selectable) {

        this.context    = context;
        this.selectable = selectable;
        this.files      = files;
        this.listener   = listener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = AppHelpers.inflateLayout(parent, R.layout.file_dialog_context_list_item,  parent, false);

        return new FileViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Any failure while binding is shown as a short toast instead of being thrown, and fields
        // not yet set keep the recycled row's old text.
        try {
            ExtendedFile file = files.get(position);

            String fileName  = file.getName();
            String filePath  = file.getAbsolutePath();

            ((FileViewHolder) holder).nameText.setText(fileName);
            ((FileViewHolder) holder).pathText.setText(filePath);
            // Folders show the word Folder in place of a size.
            if (file.isDirectory()) {
                ((FileViewHolder) holder).sizeText.setText("Folder");
            } else {
                ((FileViewHolder) holder).sizeText.setText(formatSize(file));
            }
        } catch (Exception e) {
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_SHORT);
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText;
        public TextView pathText;
        public TextView sizeText;
        public ItemClickListener listener;

        public FileViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_file_name_activity_item);
            pathText = itemView.findViewById(R.id.txt_file_path_activity_item);
            sizeText = itemView.findViewById(R.id.txt_file_size_activity_item);

            this.listener = listener;

            // Clicks are wired only if selectable was true when this holder was created, so
            // changing selectable later affects only holders created afterwards.
            if (selectable) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(getAdapterPosition(), v);
        }
    }

    /**
     * Picks the largest binary unit below the length and divides by it, for example 1536 bytes
     * gives 1.5 in Kb and 5,242,880 bytes gives 5 in Mb. Lengths of 2^40 bytes or more match no
     * branch and return an empty string.
     */
    public final String formatSize(ExtendedFile file) {
        String formatted = "";
        long length = file.length();

        DecimalFormat df = new DecimalFormat("0.00");

        // A unit is 1024 of the one below it: Mb is 1,048,576 bytes, Gb is 1,073,741,824 bytes and
        // Tb is 2^40 bytes.
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTb = sizeGb * sizeKb;

        // Lengths under 1024 bytes still use Kb, so 512 bytes gives 0.5.
        if (length < sizeMb) {
            formatted = AppHelpers.formatAppend(df, (length / sizeKb), new StringBuilder(), " Kb");
        } else if (length < sizeGb) {
            formatted = AppHelpers.formatAppend(df, (length / sizeMb), new StringBuilder(), " Mb");
        } else if (length < sizeTb) {
            formatted = AppHelpers.formatAppend(df, (length / sizeGb), new StringBuilder(), " Gb");
        }

        return formatted;
    }

    /**
     * Receives the clicked row's position and the clicked view.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }
}
