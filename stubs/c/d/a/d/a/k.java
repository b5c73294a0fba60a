// Stand-in for the Play licensing library's ServerManagedPolicy under its shrunk name. Licensing is a host
// service that is not rebuilt here; this only takes the constructor's arguments.
package c.d.a.d.a;

import android.content.Context;

public class k {
    public k(Context context, a_2 obfuscator) {
    }
}
