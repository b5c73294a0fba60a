// Stand-in for androidx.fragment.app.FragmentManager under its shrunk name: holds the real manager.
package b.m.b;

import androidx.fragment.app.FragmentManager;

public class r {
    public final FragmentManager fm;

    public r(FragmentManager fm) {
        this.fm = fm;
    }
}
