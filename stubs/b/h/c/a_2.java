// Stand-in for androidx.core.content.ContextCompat under its shrunk name; hands on to the real class.
package b.h.c;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a_2 {
    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** getColor */
    public static int b(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
