/*
 * Opens a date picker preset to the day held in renamer.calendar and sends the chosen date to
 * renamer.dateSetListener.
 */
package app.file.dialogs;

import android.app.DatePickerDialog;
import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.Calendar;

public class DatePickerOpener implements View.OnClickListener {

	public final RenamerActivity renamer;

	public DatePickerOpener(RenamerActivity renamer) {
		this.renamer = renamer;
	}

	@Override
	public void onClick(View view) {
		// Calendar.MONTH is 0-based, as is the month DatePickerDialog takes, so it is passed
		// unchanged.
		new DatePickerDialog(renamer, renamer.dateSetListener,
				renamer.calendar.get(Calendar.YEAR),
				renamer.calendar.get(Calendar.MONTH),
				renamer.calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
