/*
 * TextWatcher that caps the number typed into a field. The constructor ignores its activity, and
 * only afterTextChanged does any work.
 */
package app.fileio.actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

public class RenumberWatcher implements TextWatcher {
    public RenumberWatcher(RenamerFileIOActivity activity) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the entered number between 1 and 5
        try {
            // A value above 5 becomes "5" and exactly 0 becomes "1". Empty or non-numeric text
            // makes parseInt throw and is left as it is. Each replace fires afterTextChanged
            // again, but "5" or "1" then needs no change, so it does not loop.
            int number = Integer.parseInt(s.toString());
            if (number > 5) {
                s.replace(0, s.length(), "5");
            } else if (number == 0) {
                s.replace(0, s.length(), "1");
            }
        } catch (Exception ignored) {
        }
    }

}
