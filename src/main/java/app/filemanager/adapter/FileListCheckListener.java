/*
 * Writes a checkbox's checked state straight into the FileItem it was created for, so the item's
 * selected flag follows every change to the box, including programmatic setChecked calls.
 */
package app.filemanager.adapter;

import android.widget.CompoundButton;

import app.model.FileItem;

public class FileListCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final FileItem entry;

    public FileListCheckListener(FileListAdapter owner, FileItem entry)
    {
        this.entry= entry;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        entry.selected = isChecked;

    }
}
