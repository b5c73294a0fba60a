/*
 * Wraps another DocumentFile and answers every overridden call by calling the same method on it
 * and returning its result unchanged. The only state is the wrapped file; a subclass changes one
 * answer by overriding that method and leaves the rest to forward.
 */
package androidx.documentfile.provider;

import android.net.Uri;

/**
 * Test helper: a DocumentFile that hands every call on to another one, so that a test can override
 * a single call. It lives in DocumentFile's package because DocumentFile's constructor is package-private.
 */
public class ForwardingDocumentFile extends DocumentFile {
    /**
     * Every override reads through this reference; it is never replaced.
     */
    private final DocumentFile doc;

    public ForwardingDocumentFile(DocumentFile doc) {
        // getParentFile is not overridden, so the wrapper's parent is the wrapped file's parent,
        // taken once here.
        super(doc.getParentFile());
        this.doc = doc;
    }

    /**
     * Creation goes to the wrapped file, so a new child comes back unwrapped and later calls on it
     * bypass any override.
     */
    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        return doc.createFile(mimeType, displayName);
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        return doc.createDirectory(displayName);
    }

    @Override
    public Uri getUri() {
        return doc.getUri();
    }

    @Override
    public String getName() {
        return doc.getName();
    }

    @Override
    public String getType() {
        return doc.getType();
    }

    @Override
    public boolean isDirectory() {
        return doc.isDirectory();
    }

    @Override
    public boolean isFile() {
        return doc.isFile();
    }

    @Override
    public boolean isVirtual() {
        return doc.isVirtual();
    }

    @Override
    public long lastModified() {
        return doc.lastModified();
    }

    @Override
    public long length() {
        return doc.length();
    }

    @Override
    public boolean canRead() {
        return doc.canRead();
    }

    @Override
    public boolean canWrite() {
        return doc.canWrite();
    }

    @Override
    public boolean delete() {
        return doc.delete();
    }

    @Override
    public boolean exists() {
        return doc.exists();
    }

    @Override
    public DocumentFile[] listFiles() {
        return doc.listFiles();
    }

    @Override
    public boolean renameTo(String displayName) {
        return doc.renameTo(displayName);
    }
}
