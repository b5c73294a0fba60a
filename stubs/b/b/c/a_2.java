// Stand-in for appcompat's androidx.appcompat.app.ActionBar under its shrunk name: wraps the real action bar.
package b.b.c;

import androidx.appcompat.app.ActionBar;

public class a_2 {
    public final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void h(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
