// Stand-in for Firebase Installations under its shrunk name: not rebuilt here; it hands out an
// installation id made on this device for the life of the process.
package c.d.d.s;

import java.util.UUID;

import c.d.a.b.h.d_2;

public class f_2 {
    private static final f_2 INSTANCE = new f_2();
    private final String id = UUID.randomUUID().toString();

    /** getInstance */
    public static f_2 g() {
        return INSTANCE;
    }

    /** getId: a task that is already complete. */
    public IdTask d() {
        return new IdTask(id);
    }

    public static class IdTask {
        private final String result;

        IdTask(String result) {
            this.result = result;
        }

        /** addOnSuccessListener */
        public IdTask a(d_2 listener) {
            // Calls back immediately; Play services tasks deliver success later, on the main
            // thread.
            listener.e(result);
            return this;
        }
    }
}
