// Stand-in for com.bumptech.glide.Glide under its shrunk name; hands on to the real Glide.
package c.c.a;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class b_2 {
    /** Glide.with */
    public static RequestManager d(Context context) {
        return Glide.with(context);
    }
}
