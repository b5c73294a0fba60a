// Stand-in for androidx.documentfile.provider.DocumentFile under its shrunk name: wraps a real DocumentFile
// (its constructor is package-private). Every wrapper it hands out is a b_2.
package b.k.a;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class a_2 {
    public final Context context;
    public final DocumentFile doc;

    public a_2(Context context, DocumentFile doc) {
        this.context = context;
        this.doc = doc;
    }

    public static a_2 f(Context context, Uri treeUri) {
        DocumentFile doc = DocumentFile.fromTreeUri(context, treeUri);
        return doc == null ? null : new b_2(context, doc);
    }

    public a_2 wrap(DocumentFile child) {
        return child == null ? null : new b_2(context, child);
    }

    /** createDirectory */
    public a_2 a(String displayName) {
        return wrap(doc.createDirectory(displayName));
    }

    /** createFile */
    public a_2 b(String mimeType, String displayName) {
        return wrap(doc.createFile(mimeType, displayName));
    }

    /** delete */
    public boolean c() {
        return doc.delete();
    }

    /** exists */
    public boolean d() {
        return doc.exists();
    }

    /** findFile */
    public a_2 e(String displayName) {
        return wrap(doc.findFile(displayName));
    }

    /** getName */
    public String g() {
        return doc.getName();
    }

    /** isFile */
    public boolean h() {
        return doc.isFile();
    }

    /** length */
    public long i() {
        return doc.length();
    }

    /** listFiles */
    public a_2[] j() {
        DocumentFile[] children = doc.listFiles();
        a_2[] wrapped = new a_2[children.length];
        for (int n = 0; n < children.length; n++) wrapped[n] = wrap(children[n]);
        return wrapped;
    }

    /** renameTo */
    public boolean k(String displayName) {
        return doc.renameTo(displayName);
    }

    public long length() {
        return i();
    }

    public Uri getUri() {
        return doc.getUri();
    }

    public boolean renameTo(String displayName) {
        return k(displayName);
    }

    public boolean delete() {
        return c();
    }
}
