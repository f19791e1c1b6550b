/*
 * A dialog button listener that only dismisses its dialog.
 */
package com.privino.connector;

import android.content.DialogInterface;

/**
 * Shares no state, so one instance can serve any number of dialogs.
 */
class CloseDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
