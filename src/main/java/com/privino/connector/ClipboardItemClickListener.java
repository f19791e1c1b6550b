/*
 * Copies the picked text onto the phone's clipboard, then asks the engine to empty its own list.
 */
package com.privino.connector;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Puts the picked item on the phone's clipboard, then empties the engine's clipboard.
 */
class ClipboardItemClickListener implements DialogInterface.OnClickListener {

	ConnectorActivity activity;

	ClipboardItemClickListener(ConnectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the position of the tapped row, used as the index into the activity's
		// clipboard.
		ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		manager.setPrimaryClip(ClipData.newPlainText("text", activity.clipboard.getItemText(which)));
		// Passing true empties the engine's clipboard and hides the button, per ClipboardSwitch.
		activity.sendClipboardState(true);
	}
}
