/*
 * Keeps a FileItem's selected flag equal to its checkbox's checked state by writing each change
 * into the item it was created for.
 */
package app.filemanager.adapter;

import android.widget.CompoundButton;

import app.model.FileItem;

public class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final FileItem entry;

    public ItemCheckListener(FileItemAdapter owner, FileItem entry)
    {
        this.entry= entry;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        entry.selected = isChecked;
    }
}
