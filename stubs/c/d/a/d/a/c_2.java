// Stand-in for the Play licensing library's LicenseChecker under its shrunk name. There is no licensing
// server here: every check is refused with NOT_LICENSED (561), and nothing can make it pass.
package c.d.a.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class c_2 {
    public static final int NOT_LICENSED = 561;
    /** The checker's own handler, on its own thread (its looper is quit by the caller on destroy). */
    public final Handler e;

    /**
     * Ignores the key; the library decodes it and throws IllegalArgumentException when it is
     * invalid.
     */
    public c_2(Context context, k policy, String publicKey) {
        HandlerThread thread = new HandlerThread("license-checker");
        thread.start();
        e = new Handler(thread.getLooper());
    }

    /** checkAccess: always refused. */
    public synchronized void b(e_2 callback) {
        callback.c(NOT_LICENSED);
    }

    /** onDestroy: there is no service connection to release. */
    public synchronized void c() {
    }
}
