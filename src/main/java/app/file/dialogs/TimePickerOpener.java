/*
 * Opens a time picker preset to the hour and minute held in renamer.calendar and sends the chosen
 * time to renamer.timeSetListener.
 */
package app.file.dialogs;

import android.app.TimePickerDialog;
import android.view.View;

import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import java.util.Calendar;

public class TimePickerOpener implements View.OnClickListener {

	public final RenamerActivity renamer;

	public TimePickerOpener(RenamerActivity renamer) {
		this.renamer = renamer;
	}

	@Override
	public void onClick(View view) {
		// The final true shows the picker in 24-hour mode, which matches the HOUR_OF_DAY value
		// passed in.
		new TimePickerDialog(renamer, renamer.timeSetListener,
				renamer.calendar.get(Calendar.HOUR_OF_DAY),
				renamer.calendar.get(Calendar.MINUTE), true).show();
	}
}
