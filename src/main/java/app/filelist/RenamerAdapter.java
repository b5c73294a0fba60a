/*
 * Shows each file's current name beside its proposed new name in a renamer list, taking both from
 * parallel lists indexed by row position. When no new names are supplied, every row shows a
 * placeholder prompt instead. Row clicks are wired only when clickable is set, and a click only
 * checks that the listener is a RenamerFileIOActivity.
 */
package app.filelist;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;
import com.TelriBex.FileOpsPro.R;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Objects;

public class RenamerAdapter extends RecyclerView.Adapter {

    /**
     * Parallel to files: entry i is the new name for files.get(i). It may be null, which selects
     * the placeholder text for every row.
     */
    public ArrayList<String> newNames;
    public ArrayList<ExtendedFile> files;
    public RenameListener renameListener;
    public boolean clickable;

    public RenamerAdapter(Context context, ArrayList<ExtendedFile> files,
                   ArrayList<String> newNames, RenameListener renameListener,
                   boolean clickable) {

        this.clickable = clickable;
        this.files = files;
        this.newNames = newNames;
        this.renameListener = renameListener;
    }

    @Override
    public int getItemCount() {
        // The row count comes from files alone, so a non-null newNames needs at least as many
        // entries. A shorter list throws IndexOutOfBoundsException, which the NullPointerException
        // handler below does not catch.
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = AppHelpers.inflateLayout(parent, R.layout.renamer_context_list_item, parent, false);

        return new RenamerViewHolder(layout, renameListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            String fName = files.get(position).getName();
            String nName = "Select a rule to rename";

            if (newNames != null) {
                nName = newNames.get(position);
            }
            ((RenamerViewHolder) holder).currentNameText.setText(fName);
            ((RenamerViewHolder) holder).newNameText.setText(nName);

        } catch (NullPointerException e) {

            // On a null value the row can keep whatever text a previous binding left in its
            // recycled views.
            Log.d("FileIOListRenamerAdtr", "onBindViewHolder: Null Pointer: " + e.getMessage());
        }
    }

    public class RenamerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView currentNameText;
        public TextView newNameText;
        public RenameListener listener;

        public RenamerViewHolder(View itemView, RenameListener listener) {
            super(itemView);

            currentNameText = itemView.findViewById(R.id.item_current_name);
            newNameText = itemView.findViewById(R.id.item_new_name);

            this.listener = listener;

            if (clickable) {
                itemView.setOnClickListener(this);
            }
        }

        /**
         * The cast throws ClassCastException for any other listener type, and requireNonNull
         * throws NullPointerException when the listener is null.
         */
        @Override
        public void onClick(View v) {

            getAdapterPosition();
            // The listener is expected to be the RenamerFileIOActivity
            Objects.requireNonNull((RenamerFileIOActivity) listener);
        }
    }

    public interface RenameListener {
    }
}
