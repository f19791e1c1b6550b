/*
 * A button listener that asks the connector screen to post its clipboard.
 */
package com.privino.connector;

import android.view.View;

class ClipboardClickListener implements View.OnClickListener {

	ConnectorActivity activity;

	ClipboardClickListener(ConnectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.postClipboard();
	}
}
