/*
 * Rewrites a typed digit count in place while the user edits a field on the renamer screen.
 */
package app.file.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

public class DigitLimitWatcher implements TextWatcher {

	public DigitLimitWatcher(RenamerActivity activity) {}
	
	// Keeps the entered digit count between 1 and 5
	@Override
	public void afterTextChanged(Editable s) {
		try {
			// replace calls this method again with "5" or "1", which need no change, so it stops
			// after one round. Text that does not parse, such as empty text, is left alone, and so
			// are negative values.
			int digits = Integer.parseInt(s.toString());
			if (digits > 5) {
				s.replace(0, s.length(), "5");
			} else if (digits == 0) {
				s.replace(0, s.length(), "1");
			}
		} catch (Exception e) { }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
