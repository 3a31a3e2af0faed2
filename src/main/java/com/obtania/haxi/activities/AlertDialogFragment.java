package com.obtania.haxi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obtania.haxi.R;

/**
 * Dialog that shows a message with a single close button.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String KEY_MESSAGE = "message";

	/**
	 * The message goes into the arguments Bundle, so it survives the fragment being recreated.
	 */
	public static AlertDialogFragment newInstance(String message) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString(KEY_MESSAGE);

		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setNeutralButton(R.string.generic_alert_button_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
							}
						}).create();
	}
}
