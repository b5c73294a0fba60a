// Stand-in for documentfile's private DocumentsContractApi19.queryForString under a shrunk name:
// reads one column of a document, or returns the default.
package b.h.b;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class f_2 {
    public static String J(Context context, Uri uri, String column, String defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
