/*
 * Lists FileItem rows for a folder picker, showing the name, a date, a folder or file icon with
 * extension text, and a checkbox. onBindViewHolder ties each row's checkbox to its item through a
 * FileListCheckListener, which mirrors the checked state into item.selected. It also attaches a
 * FileListClickListener, which keeps a single box checked in the dialog. Row taps in
 * FileListViewHolder open the tapped folder in the FolderPickerDialog that must be passed in as
 * the listener. The selectionMode flag only controls whether the checkboxes are visible.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.solraren.FolderPickerDialog;
import app.model.FileItem;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Date;

public class FileListAdapter extends RecyclerView.Adapter {

    public Context context;

    /**
     * Every bind appends the row's checkbox, so the list only grows and a recycled box can appear
     * in it several times.
     */
    public ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    public ArrayList<FileItem> items;
    public FileListListener listener;
    public boolean clickable;
    public boolean selectionMode;

    public interface FileListListener {
    }

    public FileListAdapter(Context context, ArrayList<FileItem> items, FileListListener listener, boolean isClickable, boolean selectionMode){
        this.context = context;
        this.clickable = isClickable;
        this.items = items;
        this.selectionMode = selectionMode;

        this.listener = listener;


    }

    @Override
    public int getItemCount(){ return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = (AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item, parent, false));
        return new FileListViewHolder(view, listener, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileListViewHolder viewHolder = (FileListViewHolder) holder;

        try
        {
            FileItem item = items.get(position);
            String name = item.name;

            viewHolder.nameView.setText(name);
            // getSize() parses sizeText, which the pickers fill from the document's last_modified.
            Date fileDate = new Date(item.getSize());
            viewHolder.dateView.setText(fileDate.toString());

            if(item.isDirectory()){
                viewHolder.iconView.setImageResource(R.drawable.ic_yellow_folder);
                viewHolder.extensionView.setText("");
            }else{
                viewHolder.iconView.setImageResource(R.drawable.ic_file_24dp);
                // Removes every dot from the extension, so ".txt" shows as "txt".
                viewHolder.extensionView.setText(item.getExtension().replace(".", ""));
            }


            //Multi Select Listener stuff
            viewHolder.checkBox.setTag("ItemCB" + position);
            checkBoxes.add(viewHolder.checkBox);
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            //This is the crux - clearing out callback first
            viewHolder.checkBox.setSelected(item.selected);
            // The new listener is attached before setChecked, so any change fires into this row's
            // item and not into the item the recycled view showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(new FileListCheckListener(this, item));
            //and then changing the boolean
            viewHolder.checkBox.setChecked(item.selected);
            // The click listener keeps this bind-time position, not a live one.
            viewHolder.checkBox.setOnClickListener(new FileListClickListener(this, position));

            if(selectionMode){
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE still reserves the checkbox's space, so rows keep the same layout in
                // both modes.
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException ex) {
            // A NullPointerException during binding is shown to the user as a short toast with its
            // message.
            String msg = ex.getMessage();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

    }

    public class FileListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView nameView;
        public TextView dateView;
        public TextView extensionView;
        public FileListListener listener;
        public CheckBox checkBox;
        public ImageView iconView;


        public FileListViewHolder(View itemView, FileListListener listener, FileListCheckListener checkListener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txtFileName);
            iconView = itemView.findViewById(R.id.file_image);
            extensionView = itemView.findViewById(R.id.txt_icon_extension);
            dateView = itemView.findViewById(R.id.txtFileModDate);
            checkBox = itemView.findViewById(R.id.item_check_box);

            this.listener = listener;
            if (clickable) {
                itemView.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The listener must be a FolderPickerDialog; this cast runs before the try block.
            FolderPickerDialog dialog = (FolderPickerDialog) listener;
            try {
                // Reads the dialog's allFileInfo at the current position, so that list must hold
                // the same entries in the same order as items.
                FileItem item = dialog.allFileInfo.get(position);
                // Searches the tapped row for the tag set at bind time; if none is found, box is
                // null and the resulting exception reaches the error toast.
                CheckBox box = view.findViewWithTag("ItemCB" + position);
                // Open a folder only when it is not the checked one
                if (item.isDirectory() && !box.isChecked()) {
                    dialog.loadFolder(item);
                }
            } catch (Exception e) {
                // Any failure, such as a position outside allFileInfo, is reported as a long error
                // toast.
                AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
            }
        }
    }
}
