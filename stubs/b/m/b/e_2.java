// Stand-in for androidx.fragment.app.FragmentActivity under its shrunk name (an AppCompatActivity here).
package b.m.b;

import androidx.appcompat.app.AppCompatActivity;

public class e_2 extends AppCompatActivity {
    /** getSupportFragmentManager() */
    public r D() {
        return new r(getSupportFragmentManager());
    }
}
