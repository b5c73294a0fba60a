/*
 * Copies every checked-state change of a file manager row's checkbox into the FileItem it was
 * bound to, keeping item.selected in step with the box.
 */
package app.filemanager.adapter;

import android.widget.CompoundButton;

import app.model.FileItem;

public class FileManagerCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final FileItem entry;

    public FileManagerCheckListener(FileManagerAdapter owner, FileItem entry)
    {
        this.entry= entry;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        entry.selected = isChecked;
    }
}
