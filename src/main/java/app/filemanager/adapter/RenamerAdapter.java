/*
 * Shows a rename preview in which each row pairs an item's current name with the proposed new name
 * at the same index of newNames. When newNames is null, every row shows a placeholder prompt
 * instead. Rows take taps only when clickable, and a tap does nothing beyond reading the position.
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

import java.util.ArrayList;

public class RenamerAdapter extends RecyclerView.Adapter {

    public ArrayList<FileItem> items;
    /**
     * Parallel to items: entry i is the new name for items[i]. When it is non-null, it needs at
     * least as many entries as items, since a shorter list throws IndexOutOfBoundsException, which
     * the bind does not catch.
     */
    public ArrayList<String> newNames;
    public RenamerListener listener;
    public boolean clickable;

    public interface RenamerListener{
    }

    /**
     * context is not kept, and both lists are stored by reference, so refreshing the preview means
     * updating them and notifying the adapter.
     */
    public RenamerAdapter(Context context, ArrayList<FileItem> records,
                          ArrayList<String> newNames, RenamerListener listener, boolean isClickable){
        this.clickable = isClickable;
        this.items = records;
        this.newNames = newNames;

        this.listener = listener;
    }

    @Override
    public int getItemCount(){ return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = AppHelpers.inflateLayout(parent, R.layout.renamer_context_list_item, parent, false);
        return new RenamerViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RenamerViewHolder viewHolder = (RenamerViewHolder) holder;

        try
        {
            FileItem item = items.get(position);
            String currentName = item.name;
            String newName = (newNames != null) ? newNames.get(position) : "Select a rule to rename";

            viewHolder.currentNameView.setText(currentName);
            viewHolder.newNameView.setText(newName);



        } catch (NullPointerException ex){
            Log.d("FileListContextAdapter", "onBindViewHolder: Null Pointer: " + ex.getMessage());
        }

    }


    public class RenamerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView currentNameView;
        public TextView newNameView;
        public RenamerListener listener;

        public RenamerViewHolder(View itemView, RenamerListener callback) {
            super(itemView);
            currentNameView = itemView.findViewById(R.id.item_current_name);
            newNameView = itemView.findViewById(R.id.item_new_name);



            this.listener = callback;


            // The click listener is installed only when the adapter's clickable field was true as
            // this holder was built.
            if (clickable) {
                itemView.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            // Item clicks take no further action
            getAdapterPosition();
        }
    }
}
