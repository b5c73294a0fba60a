package app.fileio.file;

import java.io.File;

/**
 * File with cached metadata and a selection state
 *
 */
public class FileInfo extends File {
    //Last modified time of this file
    public long lastModified;
    //Total size of this file
    public long size;
    //The selected status of this file
    public boolean selected;

    /**
     * Constructor for building {@link FileInfo} object
     * @param pathname Path name for the file associated with this FileInfo
     */
    public FileInfo(String pathname) {
        // The cached fields are not filled from disk here. They start at 0 and false until a
        // caller sets them.
        super(pathname);
    }
}
