/*
 * Bridges a row checkbox to its ExtendedFile, so the selection is later read from the files
 * themselves rather than from the views.
 */
package app.filelist;

import android.widget.CompoundButton;

import app.fileio.file.ExtendedFile;

/**
 * Writes a checkbox's state into the selected flag of the file it was bound with. The adapter
 * argument is not kept.
 */
public class FileListCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Final, so pointing a row at a different file needs a new listener.
     */
    public final ExtendedFile file;

    public FileListCheckListener(FileListAdapter adapter, ExtendedFile file) {

        this.file = file;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Store the checked state on the file itself
        file.selected = isChecked;

    }
}
