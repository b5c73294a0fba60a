// Stand-in for androidx.appcompat.app.AlertDialog under its shrunk name: wraps the real dialog and builder.
package b.b.c;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class g_2 {
    public final AlertDialog dialog;

    public g_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    /** AlertDialog.Builder; field a holds the params, applied by a() (create) and c() (show). */
    public static class a_2 {
        public final AlertController.b_2 a = new AlertController.b_2();
        public final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public g_2 a() {
            if (a.c != 0) builder.setIcon(a.c);
            if (a.e != null) builder.setTitle(a.e);
            if (a.g != null) builder.setMessage(a.g);
            if (a.h != null) builder.setPositiveButton(a.h, a.i);
            if (a.j != null) builder.setNegativeButton(a.j, a.k);
            if (a.m != null) builder.setAdapter(a.m, a.n);
            return new g_2(builder.create());
        }

        public g_2 c() {
            g_2 dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
