/*
 * Builds a message dialog with two buttons. The close button only dismisses it, and the other
 * dismisses it and opens the subscription URL with the key appended after "#". The message travels
 * in the arguments Bundle, while the key is held in a field set by newInstance.
 */
package com.obtania.haxi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obtania.haxi.R;

public class AlertSubscriptionFragment extends DialogFragment {

	private static final String KEY_TITLE = "title";
	private String key = "";

	public static AlertSubscriptionFragment newInstance(String title, String key) {
		AlertSubscriptionFragment frag = new AlertSubscriptionFragment();
		frag.key = key;
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the arguments that newInstance stored.
		String title = getArguments().getString(KEY_TITLE);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(title)
				.setNeutralButton(R.string.generic_alert_button_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								dlg.dismiss();
							}
						})
				.setPositiveButton("Ok, go",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								dlg.dismiss();
								String url = getString(R.string.subscriptionUrl)
										+ "#" + key;
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						}).create();
		return dialog;
	}
}
