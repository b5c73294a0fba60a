// Stand-in for the device's external-storage documents provider (authority com.android.externalstorage.documents),
// a host part: a small file-backed plain ContentProvider that serves the folder `root` as a document tree, for
// tests under Robolectric. A DocumentsProvider subclass cannot serve there: its 5-argument query is final and throws.
// Document ids are "primary:" + the path below root ("primary:" is root itself, "primary:Test/a.txt" a file).
// A test registers it, after setting the root, with:
//     FileTreeProvider.root = folder;
//     ProviderInfo info = new ProviderInfo(); info.authority = FileTreeProvider.AUTHORITY;
//     Robolectric.buildContentProvider(FileTreeProvider.class).create(info);
// and builds URIs with DocumentsContract.buildTreeDocumentUri(FileTreeProvider.AUTHORITY, "primary:Test") etc.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileTreeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String VOLUME = "primary:";
    /** The folder served as the volume root. */
    public static File root;

    private static final String[] ALL_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
            Document.COLUMN_ICON};

    @Override
    public boolean onCreate() {
        return true;
    }

    public static File fileFor(String docId) throws FileNotFoundException {
        if (docId == null || !docId.startsWith(VOLUME)) throw new FileNotFoundException("Unknown document " + docId);
        String path = docId.substring(VOLUME.length());
        return path.isEmpty() ? root : new File(root, path);
    }

    public static String idFor(File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        return path.equals(rootPath) ? VOLUME : VOLUME + path.substring(rootPath.length() + 1);
    }

    /** The document id a URI names: tree/T/document/D, document/D, or a bare tree/T. */
    public static String docIdOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "document".equals(segments.get(2))) return segments.get(3);
        if (segments.size() >= 2) return segments.get(1);
        return null;
    }

    public static String mimeOf(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        // Only these extensions are mapped; the device's provider looks types up in the platform
        // MIME map, so others such as .webp get a real type there but octet-stream here.
        switch (ext) {
            case "txt": return "text/plain";
            case "html": case "htm": return "text/html";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? ALL_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = fileFor(docIdOf(uri));
            // A missing or unknown document gives an empty cursor here; the device's
            // DocumentsProvider.query catches FileNotFoundException and returns null.
            if (!file.exists()) return cursor;
            if (uri.getPathSegments().size() >= 5 && "children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children == null) return cursor;
                Arrays.sort(children);
                for (File child : children) addRow(cursor, columns, child);
            } else {
                addRow(cursor, columns, file);
            }
        } catch (FileNotFoundException e) {
            // An unknown document gives an empty cursor.
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] columns, File file) {
        boolean dir = file.isDirectory();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = idFor(file); break;
                case Document.COLUMN_MIME_TYPE: row[i] = mimeOf(file); break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                case Document.COLUMN_FLAGS:
                    // Every row gets write, delete and rename flags whatever the file's
                    // permissions; the device's provider grants them only to writable files.
                    row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
                    break;
                case Document.COLUMN_SIZE: row[i] = dir ? 0L : file.length(); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeOf(fileFor(docIdOf(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        try {
            File file = fileFor(docIdOf(uri));
            Bundle out = new Bundle();
            switch (method) {
                case "android:createDocument": {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                    // The MIME type only chooses file or folder here; the device's provider also
                    // appends an extension matching the type when the name lacks one.
                    File target = freeName(file, name);
                    if (!(dir ? target.mkdir() : target.createNewFile()))
                        throw new IllegalStateException("Failed to create " + target);
                    out.putParcelable(DocumentsContract.EXTRA_URI,
                            DocumentsContract.buildDocumentUriUsingTree(uri, idFor(target)));
                    return out;
                }
                case "android:renameDocument": {
                    File target = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (target.exists() || !file.renameTo(target))
                        throw new IllegalStateException("Failed to rename " + file);
                    out.putParcelable(DocumentsContract.EXTRA_URI,
                            DocumentsContract.buildDocumentUriUsingTree(uri, idFor(target)));
                    return out;
                }
                case "android:deleteDocument":
                    if (!deleteTree(file)) throw new IllegalStateException("Failed to delete " + file);
                    return out;
                default:
                    return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name itself, or "name (n).ext" when it is taken, as the device's provider does. */
    private static File freeName(File parent, String name) {
        File target = new File(parent, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; target.exists(); n++) target = new File(parent, base + " (" + n + ")" + ext);
        return target;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(docIdOf(uri));
        if (mode.startsWith("w") && !mode.contains("a")) {
            try {
                new FileOutputStream(file).close();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        // Any sized request, that is a thumbnail, fails here; the device's provider can make
        // thumbnails for images.
        if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE))
            throw new FileNotFoundException("No thumbnails here");
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
