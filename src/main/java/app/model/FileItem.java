/*
 * Holds one document entry as plain public fields, with helpers that derive the size from its
 * text, split the name at its last dot and classify the entry by MIME type or leading dot.
 */
package app.model;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class FileItem {
    public boolean selected;

    public String documentId;

    /**
     * MIME type of the document
     */
    public String mimeType;

    /** Name of the document */
    public String name;

    public String path;

    /** Size as decimal text, parsed by {@link #getSize()}. */
    public String sizeText;

    public long lastModified;

    public long size;

    public Uri uri;

    public FileItem parent;

    public DocumentFile documentFile;

    public FileItem(){}

    public FileItem(String _docId, String mimeType, String _name,
                    String _path, String _size, Uri _uri,
                    FileItem _parent, DocumentFile _documentFile) {
        documentId = _docId;
        this.mimeType = mimeType;
        name = _name;
        path = _path;
        sizeText = _size;
        uri = _uri;
        parent = _parent;
        documentFile = _documentFile;
    }

    /**
     * Returns 0 when sizeText is null; empty or non-numeric text makes Long.parseLong throw
     * NumberFormatException. The size field is not read.
     */
    public long getSize() {
        long _size = 0;
        if (sizeText != null)
        {
            _size = Long.parseLong(sizeText);
        }
        return _size;
    }

    /**
     * Splits at the last dot, e.g. archive.tar.gz gives base archive.tar; a name with no dot is
     * its own base.
     */
    public String getBaseName(){
        int i = name.lastIndexOf(".");
        if(i != -1){
            return name.substring(0, i);
        } else{
            return name;
        }
    }

    /**
     * Keeps the dot, e.g. archive.tar.gz gives .gz; a name with no dot gives an empty extension.
     */
    public String getExtension(){
        int i = name.lastIndexOf(".");
        if(i != -1){
            return name.substring(i);
        } else {
            return "";
        }
    }

    /**
     * Directories are recognised only by the document directory MIME type; a null mimeType throws
     * here.
     */
    public boolean isDirectory(){
        return mimeType.equals("vnd.android.document/directory");
    }

    public boolean isHidden(){
        return (name.startsWith("."));
    }
}
