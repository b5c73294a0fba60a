/*
 * Shows storage roots and folders as RecyclerView rows and reports taps to an
 * OnRootItemClickListener. A row whose URI ends in the encoded colon %3A counts as a volume root:
 * it gets a storage icon, a used/total label and a progress bar, reading the FileItem's
 * lastModified field as total bytes and its size field as used bytes. Every other row is drawn as
 * a folder with the bar hidden. formatBytes turns byte counts into labels with 1024-based units,
 * and the inner RootItemViewHolder wires clicks only when the adapter's clickable flag is set at
 * creation.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.model.FileItem;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * This class is responsible for populating and displaying various root items in file manager.
 */
public class RootItemAdapter extends RecyclerView.Adapter {

    /**
     * Backing list; positions reported to the listener index into it.
     */
    public ArrayList<FileItem> items;
    public Context context;
    public OnRootItemClickListener listener;
    public boolean clickable;

    /**
     * Custom RecyclerView Adapter that populates a view with items represented by a custom view holder class
     *
     * @param context  Current context
     * @param items    Array list of file items to be displayed
     * @param listener Click listener
     * @param clickable  True if item is clickable
     */
    public RootItemAdapter(Context context, ArrayList<FileItem> items, OnRootItemClickListener listener, boolean clickable) {
        this.context = context;
        this.clickable = clickable;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppHelpers.inflateLayout(parent, R.layout.file_manager_root_list_item, parent, false);
        return new RootItemViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RootItemViewHolder rootItemHolder = (RootItemViewHolder) holder;
        try {
            FileItem item = items.get(position);

            // %3A is the percent-encoded colon, so only URIs ending right after that colon get the
            // volume layout.
            if (item.uri.toString().endsWith("%3A")) {

                String name = item.documentFile.getName();

                // A name of "0" is shown as "Primary" with the internal storage icon. Any other
                // name, including null, which Objects.equals handles without throwing, is shown as
                // is with the external icon.
                if (Objects.equals(name, "0")) {
                    rootItemHolder.iconImage.setImageResource(R.drawable.ic_internal_storage);
                    rootItemHolder.nameText.setText("Primary");

                } else {

                    rootItemHolder.iconImage.setImageResource(R.drawable.ic_external_storage);
                    rootItemHolder.nameText.setText(name);
                }

                // Here lastModified holds the volume's total bytes and size its used bytes, so the
                // label reads used/total.
                String totalStorage = formatBytes(item.lastModified);
                String usedStorage = formatBytes(item.size);

                rootItemHolder.sizeText.setText(usedStorage + "/" + totalStorage);

                // ProgressBar takes int values, and byte counts of a large volume exceed int
                // range. Dividing by 10000 shrinks them: 64 GiB, which is 68,719,476,736 bytes,
                // becomes 6,871,947. Only the ratio matters for the bar.
                long totalScaled = (item.lastModified / 10000);
                long usedScaled = (item.size / 10000);

                // Math.round on a long goes through its float overload and returns an int.
                int maxValue = Math.round(totalScaled);
                int progressValue = Math.round(usedScaled);

                rootItemHolder.progressBar.setMax(maxValue);
                rootItemHolder.progressBar.setProgress(progressValue);
                // A recycled holder may come from a folder row, which hides the bar.
                rootItemHolder.progressBar.setVisibility(View.VISIBLE);


            } else {

                String name = item.documentFile.getName();
                rootItemHolder.nameText.setText(name);
                rootItemHolder.sizeText.setText("Folder");
                rootItemHolder.iconImage.setImageResource(R.drawable.ic_yellow_folder);
                // INVISIBLE hides the bar but keeps its space in the layout.
                rootItemHolder.progressBar.setVisibility(View.INVISIBLE);

            }

        } catch (Exception e) {
            // Any exception during binding, such as a null documentFile, is shown as an error
            // toast, and the views not yet set keep their earlier content.
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Converts file size to proper string format
     *
     * @param size Raw file size in bytes
     * @return String Formatted file size
     */
    public static String formatBytes(long size) {
        // Uses the default locale pattern, capped at two decimals with trailing zeros dropped:
        // 1536 gives "1.5 KB" and 1024 gives "1 KB".
        NumberFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        double bytes = size;
        try {
            // Below 1024 the count is formatted as is: 500 gives "500 Byte(s)".
            if (bytes < 1024.0) return decimalFormat.format(size) + " Byte(s)";
            if (bytes < 1024.0 * 1024) return decimalFormat.format(bytes / 1024.0) + " KB";
            if (bytes < 1024.0 * 1024 * 1024) return decimalFormat.format(bytes / (1024.0 * 1024)) + " MB";
            if (bytes < 1024.0 * 1024 * 1024 * 1024) return decimalFormat.format(bytes / (1024.0 * 1024 * 1024)) + " GB";
            // Anything of 1024 GB or more is shown in TB, the largest unit.
            return decimalFormat.format(bytes / (1024.0 * 1024 * 1024 * 1024)) + " TB";

        } catch (Exception e) {
            // If formatting throws, the raw count is printed with the byte label.
            return size + " Byte(s)";
        }
    }


    /**
     * Inner class, so its constructor reads the adapter's clickable flag; holders created while it
     * is false never get a click handler.
     */
    public class RootItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText, sizeText;
        public ImageView iconImage;
        public ProgressBar progressBar;
        public OnRootItemClickListener listener;

        public RootItemViewHolder(View itemView, OnRootItemClickListener listener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_file_name_file_manager_root_item);
            sizeText = itemView.findViewById(R.id.txt_file_size_file_manager_root_item);
            iconImage = itemView.findViewById(R.id.img_file_manager_root_item);
            progressBar = itemView.findViewById(R.id.progress_bar_file_manager_root_item);
            this.listener = listener;

            if (clickable) {
                itemView.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            // Reports the row's current adapter position, which can differ from the position at
            // bind time after the list changes.
            listener.onRootItemClick(getAdapterPosition(), v);
        }
    }

    /**
     * Callback that receives the adapter position and the tapped view for a root row.
     */
    public interface OnRootItemClickListener {
        void onRootItemClick(int position, View view);
    }
}
