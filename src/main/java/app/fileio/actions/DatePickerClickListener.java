/*
 * On click, opens a DatePickerDialog preset to the year, month and day held in activity.calendar,
 * and reports the chosen date to activity.dateSetListener. Calendar.MONTH is zero-based, which is
 * what DatePickerDialog expects.
 */
package app.fileio.actions;

import android.app.DatePickerDialog;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;

import java.util.Calendar;

public class DatePickerClickListener implements View.OnClickListener {
    public final RenamerFileIOActivity activity;

    public DatePickerClickListener(RenamerFileIOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new DatePickerDialog(activity, activity.dateSetListener,
                activity.calendar.get(Calendar.YEAR), activity.calendar.get(Calendar.MONTH),
                activity.calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
