// Stand-in for the fragment library's BackStackRecord under its shrunk name: wraps a real FragmentTransaction.
package b.m.b;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class a_2 {
    public final FragmentTransaction transaction;

    public a_2(r manager) {
        transaction = manager.fm.beginTransaction();
    }

    /** doAddOp; op 1 is an add. */
    public void f(int containerViewId, Fragment fragment, String tag, int op) {
        transaction.add(containerViewId, fragment, tag);
    }

    /** commit */
    public int d() {
        return transaction.commit();
    }
}
