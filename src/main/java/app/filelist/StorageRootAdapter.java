/*
 * Lists storage roots from FileInfo entries, each row showing an icon, a display name, a
 * used/total size label and a usage bar. A FileInfo's size is treated as the root's total bytes
 * and its lastModified as the bytes used. When clickable is set, row clicks go to a
 * StorageRootListener with the adapter position, and formatBytes turns byte counts into readable
 * text.
 */
package app.filelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.fileio.file.FileInfo;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class StorageRootAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<FileInfo> files;
    public StorageRootListener listener;
    public boolean clickable;

    public StorageRootAdapter(Context context, ArrayList<FileInfo> files,
                              StorageRootListener selectionListener, boolean clickable) {
        this.context = context;
        this.clickable = clickable;
        this.files = files;
        listener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = AppHelpers.inflateLayout(parent, R.layout.file_manager_root_list_item,  parent, false);

        return new StorageRootViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            FileInfo fileInfo = files.get(position);

            String storageName  = fileInfo.getName();

            // The root named 0 gets the internal-storage icon and the label Primary, while any
            // other name is shown as is with the external-storage icon. A null name throws here
            // and ends in the toast below.
            if (storageName.equals("0")) {
                ((StorageRootViewHolder) holder).iconView.setImageResource(
                        R.drawable.ic_internal_storage);
                ((StorageRootViewHolder) holder).nameText.setText("Primary");
            } else {
                ((StorageRootViewHolder) holder).iconView.setImageResource(
                        R.drawable.ic_external_storage);
                ((StorageRootViewHolder) holder).nameText.setText(storageName);
            }

            String fileSizeTotalString = formatBytes(fileInfo.size);
            // The lastModified value is the used amount shown before the slash, so a row can read
            // 12 GB/64 GB.
            String fileSizeUsedString = formatBytes(fileInfo.lastModified);

            ((StorageRootViewHolder) holder).sizeText.setText(
                    fileSizeUsedString + "/" + fileSizeTotalString);

            // Both byte counts are scaled down by 10000 so the bar's int range can hold them; 64
            // GiB (68,719,476,736 bytes) becomes 6,871,947.
            long fileSizeTotal = fileInfo.size / 10000;
            long fileSizeUsed = fileInfo.lastModified / 10000;

            // Math.round has no long overload, so each long widens to float and Math.round(float)
            // returns an int, saturating at Integer.MAX_VALUE for totals above about 21 trillion
            // bytes.
            int maxValue = Math.round(fileSizeTotal);
            int currentValue = Math.round(fileSizeUsed);

            // Reassign the progress bar to the currently used storage
            ((StorageRootViewHolder) holder).usageBar.setMax(maxValue);
            ((StorageRootViewHolder) holder).usageBar.setProgress(currentValue);


        } catch (NullPointerException e) {
            Toast.makeText(context, "onBindViewHolder: Null Pointer: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public class StorageRootViewHolder extends RecyclerView.ViewHolder
                                       implements View.OnClickListener {

        public TextView nameText;
        public TextView sizeText;
        public ImageView iconView;
        public ProgressBar usageBar;
        public StorageRootListener listener;

        public StorageRootViewHolder(View itemView, StorageRootListener selectionListener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_file_name_file_manager_root_item);
            sizeText = itemView.findViewById(R.id.txt_file_size_file_manager_root_item);
            iconView = itemView.findViewById(R.id.img_file_manager_root_item);
            usageBar = itemView.findViewById(R.id.progress_bar_file_manager_root_item);


            listener = selectionListener;

            if (clickable) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row has no current
            // position, and that value is passed on as is.
            listener.onStorageRootClick(getAdapterPosition(), v);
        }
    }

    public interface StorageRootListener {
        void onStorageRootClick(int position, View v);
    }

    /**
     * Divides the byte count by 1024 step by step and prints the first value below 1024 with its
     * unit, using up to two fraction digits and the default locale's separators. For example,
     * 1,536 gives 1.5 KB and 5,368,709,120 gives 5 GB.
     */
    public static String formatBytes(long size) {
        String hrSize;

        NumberFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);

        // k is the raw byte count and m, g and t each divide the one before by 1024, so the GB
        // branch formats t.
        double k = size;
        double m = k / 1024.0;
        double g = m / 1024.0;
        double t = g / 1024.0;

        try {
            if (k < 1024.0) {
                hrSize = f.format(size) + " Byte(s)";
            } else if (m < 1024.0) {
                hrSize = f.format(m) + " KB";
            } else if (g < 1024.0) {
                hrSize = f.format(g) + " MB";
            } else if (t < 1024.0) {
                hrSize = f.format(t) + " GB";
            } else {
                // Anything of 1024 GB or more is divided once more and shown in TB, with no larger
                // unit.
                hrSize = f.format(t / 1024.0) + " TB";
            }
        } catch (Exception e) {
            // If formatting fails, the raw byte count is shown.
            hrSize = size + " Byte(s)";
        }

        return hrSize;
    }
}
