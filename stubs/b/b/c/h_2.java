// Stand-in for androidx.appcompat.app.AppCompatActivity under its shrunk name; hands on to the real class.
package b.b.c;

import androidx.appcompat.app.ActionBar;

public class h_2 extends b.m.b.e_2 {
    /** The back-press dispatcher: a() hands the press to getOnBackPressedDispatcher(). */
    public final Dispatcher f = new Dispatcher();

    public class Dispatcher {
        public void a() {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /** getSupportActionBar(), or null when the theme has none. */
    public a_2 I() {
        ActionBar bar = getSupportActionBar();
        return bar == null ? null : new a_2(bar);
    }
}
