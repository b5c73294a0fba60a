package app.fileio.file;

import java.io.File;

/**
 * File with helpers for the base name, the extension and a typed file listing
 */
public class ExtendedFile extends File {
    /**
     * Construct a new ExtendedFile instance
     * @param parent Parent File
     * @param child Child path name
     */
    public ExtendedFile(File parent, String child) {
        super(parent, child);
    }

    /**
     * Construct a new ExtendedFile instance
     * @param pathname Path of the file
     */
    public ExtendedFile(String pathname) {
        super(pathname);
    }

    /**
     * Get the base name of file
     * @return File's base name
     */
    public String getBaseName() {
        // Splits at the last dot. "a.tar.gz" gives "a.tar", ".bashrc" gives "", and a name without
        // a dot is returned whole.
        int pos = getName().lastIndexOf(".");
        if (pos != -1) {
            return getName().substring(0, pos);
        } else {
            return getName();
        }
    }

    /**
     * Get extension of the file
     * @return File's extension
     */
    public String getExtension() {
        // The dot is kept, so "a.tar.gz" gives ".gz". getBaseName() plus getExtension() always
        // equals getName().
        int pos = getName().lastIndexOf(".");
        if (pos != -1) {
            return getName().substring(pos);
        } else {
            return "";
        }
    }

    //Selected status of this file
    public boolean selected;

    /**
     * Overrides default listFiles method
     * @return Files in this folder, or null if there are none
     */
    @Override
    public ExtendedFile[] listFiles() {
        // Null also covers an empty folder. Children are rebuilt from absolute paths, and each one
        // starts unselected.
        File[] orig = super.listFiles();

        if (orig != null && orig.length != 0) {
            ExtendedFile[] extracted = new ExtendedFile[orig.length];
            for (int i=0; i<orig.length; i++) {
                extracted[i] = new ExtendedFile(orig[i].getAbsolutePath());
            }
            return extracted;
        }
        return null;
    }
}
