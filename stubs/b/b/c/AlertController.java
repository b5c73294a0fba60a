// Stand-in for appcompat's package-private AlertController: only its AlertParams (b_2), whose fields
// g_2.a_2 applies to the real androidx.appcompat.app.AlertDialog.Builder.
package b.b.c;

import android.content.DialogInterface;
import android.widget.ListAdapter;

public class AlertController {
    public static class b_2 {
        public int c;
        public CharSequence e;
        public CharSequence g;
        public CharSequence h;
        public DialogInterface.OnClickListener i;
        public CharSequence j;
        public DialogInterface.OnClickListener k;
        public ListAdapter m;
        public DialogInterface.OnClickListener n;
    }
}
