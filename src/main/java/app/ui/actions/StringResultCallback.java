/*
 * Stores each String handed to e in results[0], replacing any earlier one. The array needs at
 * least one slot, and a non-String argument throws ClassCastException.
 */
package app.ui.actions;

import c.d.a.b.h.d_2;

import com.TelriBex.FileOpsPro.MainActivity;

public class StringResultCallback implements d_2 {

    public final String[] results;

    public StringResultCallback(MainActivity activity, String[] results){
        this.results = results;
    }

    @Override
    public void e(Object o) {
        String result = (String) o;
        results[0] = result;
    }
}
