// Stand-in for documentfile's package-private TreeDocumentFile under its shrunk name: exposes the context (a)
// and the document URI (b_4), which follows a rename.
package b.k.a;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class b_2 extends a_2 {
    public Context a;
    public Uri b_4;

    public b_2(Context context, DocumentFile doc) {
        super(context, doc);
        a = context;
        b_4 = doc.getUri();
    }

    @Override
    public boolean k(String displayName) {
        boolean renamed = super.k(displayName);
        b_4 = doc.getUri();
        return renamed;
    }
}
