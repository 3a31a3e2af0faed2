package com.obtania.haxi.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker. The chosen day is handed to the listener as local midnight, together
 * with this fragment so the listener can tell its dialogs apart by tag.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String KEY_INITIAL = "initial";

	public interface Listener {
		void onDateChanged(Date date, DatePickerDialogFragment dialog);
	}

	private Listener _listener;

	/**
	 * The initial date goes into the arguments Bundle. The listener is kept only in an instance
	 * field.
	 */
	public static DatePickerDialogFragment newInstance(Listener listener, Date initial) {
		DatePickerDialogFragment frag = new DatePickerDialogFragment();
		frag._listener = listener;
		Bundle args = new Bundle();
		args.putLong(KEY_INITIAL, initial.getTime());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getArguments().getLong(KEY_INITIAL));

		return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, dayOfMonth);

		// A fragment recreated by the system has lost its listener.
		if (_listener != null) {
			_listener.onDateChanged(calendar.getTime(), this);
		}
	}
}
