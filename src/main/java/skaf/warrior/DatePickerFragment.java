/*
 * Birthday picker dialog. It opens on the date passed as "date" (year/month/day, month 1-based),
 * or on today's date 18 years back. It caps the selectable dates about 14 years back and writes
 * the chosen date into the host activity's birthday field.
 */
package skaf.warrior;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {	
    	String date = getArguments().getString("date", "");
    	Calendar calendar = Calendar.getInstance();

        Calendar c = new GregorianCalendar();
		// Maximum date: 14 years back, then back by the current 0-based month, which lands in
		// January; in July (index 6) six months are subtracted.
		c.add(Calendar.YEAR, - 14);
		c.add(Calendar.MONTH, - calendar.get(Calendar.MONTH));

		int year, month, day;
		if(date.isEmpty()) {
			year = calendar.get(Calendar.YEAR) - 18;
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			year = Integer.parseInt(date.split("/")[0]);
			// The stored month is 1-based, while Calendar and the dialog use 0-based months.
			month = Integer.parseInt(date.split("/")[1]) - 1;
			day = Integer.parseInt(date.split("/")[2]);
		}

		// Create a new instance of DatePickerDialog and return it
		final ContextThemeWrapper activity;
		// On Samsung devices with API 21 or 22 the dialog uses the Holo light dialog theme instead
		// of the activity's theme.
		if(isBrokenSamsungDevice()) {
			activity = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		} else {
			activity = getActivity();
		}

		final DatePickerDialog d = new DatePickerDialog(activity, this, year , month, day);
		d.getDatePicker().setMaxDate(c.getTimeInMillis());

		return d;
    }

	private boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	private boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		final EditText fecha = (EditText) getActivity().findViewById(R.id.birthday);
		// Written with a 1-based month and a trailing slash; split("/") drops the trailing empty
		// part, so the text parses again as year, month and day.
		fecha.setText(year + "/" + (month + 1) + "/" + day + "/");
	}
}
