/*
 * A Runnable that shows an engine error in a dialog when run; its one button calls the activity's
 * cancelConnection.
 */
package com.privino.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privino.meconnector.R;

/**
 * Shows an engine error; its button restarts the connection.
 */
class ErrorReporter implements Runnable {

	Context context;
	ConnectorActivity activity;
	String text;
	String extra;

	ErrorReporter(Context context, ConnectorActivity activity, String text, String extra) {
		this.context = context;
		this.activity = activity;
		this.text = text;
		this.extra = extra;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(context)
				.setMessage(extra != null ? text + "\n" + extra : text)
				.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.cancelConnection();
					}
				})
				.show();
	}
}
