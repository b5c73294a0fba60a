package app.filelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.filepicker.FilePickerDialog;
import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/***********************************************************************************************
 * RecyclerView.Adapter for showing a list of files. Requires Context, an ArrayList of
 * ExtendedFile, a SelectionListener, a boolean called clickable and a boolean for checkbox
 * visibility.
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
 * the list, and opens a clicked folder in the FilePickerDialog unless its item is checked.
 *
 **********************************************************************************************/

public class FileManagerAdapter extends RecyclerView.Adapter {

    public ArrayList<ExtendedFile> files;
    public Context context;
    public boolean clickable;
    public boolean checkboxesVisible;
    public SelectionListener listener;
    /**
     * A box is added on every bind, including rebinds of a recycled holder, so the same CheckBox
     * can appear here more than once.
     */
    public ArrayList<CheckBox> checkedBoxes = new ArrayList<>();

    /**
     * showCheckboxes decides checkbox visibility for every row.
     */
    public FileManagerAdapter(Context context, ArrayList<ExtendedFile> files,
                              SelectionListener selectionListener, boolean clickable, boolean showCheckboxes) {
        this.context = context;
        this.clickable = clickable;
        this.files = files;
        checkboxesVisible = showCheckboxes;
        listener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item,  parent, false);

        return new FileManagerViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only NullPointerException is toasted; other exceptions thrown while binding reach
        // RecyclerView.
        try {
            ExtendedFile file = files.get(position);

            String fileName  = file.getName();
            ((FileManagerViewHolder) holder).nameText.setText(fileName);

            // Get and assign file modification date
            Date modDate = new Date(file.lastModified());
            ((FileManagerViewHolder) holder).dateText.setText(modDate.toString());

            // Folders get the folder icon and empty extension text.
            if (file.isDirectory()) {
                ((FileManagerViewHolder) holder).iconView.setImageResource(R.drawable.ic_yellow_folder);
                ((FileManagerViewHolder) holder).extensionText.setText("");
            } else {
                ((FileManagerViewHolder) holder).iconView.setImageResource(R.drawable.ic_file_24dp);
                ((FileManagerViewHolder) holder).extensionText.setText(file.getExtension().replace(".", ""));
            }

            ((FileManagerViewHolder) holder).checkBox.setTag("ItemCB" + position);
            // The ItemCB tag lets onClick find this box with findViewWithTag. The change listener
            // is cleared before the state is restored below. Otherwise restoring a recycled box
            // would write into the previous file's selected flag.
            checkedBoxes.add(((FileManagerViewHolder) holder).checkBox);

            ((FileManagerViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
            ((FileManagerViewHolder) holder).checkBox.setSelected(file.selected);
            // Reassign the listener so the new file is delivered to the listener
            ((FileManagerViewHolder) holder).checkBox.setOnCheckedChangeListener(new ChooserCheckListener(this,
                    file));
            ((FileManagerViewHolder) holder).checkBox.setChecked(file.selected);

            ((FileManagerViewHolder) holder).checkBox.setOnClickListener(new ChooserClickListener(this, position));

            // INVISIBLE keeps the box's space in the layout, so rows line up whether or not boxes
            // are shown.
            if (checkboxesVisible) {
                ((FileManagerViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
            } else {
                ((FileManagerViewHolder) holder).checkBox.setVisibility(View.INVISIBLE);
            }

        } catch (NullPointerException e) {

            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row holder for the file manager list. A tap on the row opens a folder in the
     * FilePickerDialog.
     */
    public class FileManagerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText;
        public TextView dateText;
        public TextView extensionText;
        public ImageView iconView;
        public CheckBox checkBox;
        public SelectionListener listener;

        public FileManagerViewHolder(View itemView, SelectionListener listener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txtFileName);
            iconView = itemView.findViewById(R.id.file_image);
            extensionText = itemView.findViewById(R.id.txt_icon_extension);
            checkBox = itemView.findViewById(R.id.item_check_box);
            dateText = itemView.findViewById(R.id.txtFileModDate);

            this.listener = listener;

            // Row clicks are wired only if clickable was true when this holder was created.
            if (clickable) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {

            int position = getAdapterPosition();
            // The listener must be a FilePickerDialog, and this cast runs outside the try.
            FilePickerDialog dialog = (FilePickerDialog) listener;
            Objects.requireNonNull(dialog);
            try {
                ExtendedFile file = dialog.folderItems.get(position);
                // findViewWithTag searches the clicked row and its children, so the tag must match
                // the one set at bind. If no box matches, box is null, and isChecked throws into
                // the toast below.
                CheckBox box = v.findViewWithTag("ItemCB" + position);
                // Open a folder only while its item is not checked
                if (file.isDirectory() && !box.isChecked()) {
                    dialog.openFolder(file);
                }
            } catch (Exception e) {
                AppHelpers.showErrorToast(e, dialog.getContext(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * This interface has no methods; click handlers cast it to FilePickerDialog.
     */
    public interface SelectionListener {
    }
}
