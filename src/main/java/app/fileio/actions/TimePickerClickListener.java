/*
 * On click, opens a TimePickerDialog preset to the hour and minute held in activity.calendar, in
 * 24-hour mode because the last argument is true. The chosen time is reported to
 * activity.timeSetListener.
 */
package app.fileio.actions;

import android.app.TimePickerDialog;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.util.Calendar;

public class TimePickerClickListener implements View.OnClickListener {
    public final RenamerFileIOActivity activity;

    public TimePickerClickListener(RenamerFileIOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new TimePickerDialog(activity, activity.timeSetListener, activity.calendar.get(Calendar.HOUR_OF_DAY),
                activity.calendar.get(Calendar.MINUTE), true).show();
    }
}
