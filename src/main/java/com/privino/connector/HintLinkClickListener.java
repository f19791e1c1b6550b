/*
 * Maps the screen's connection type to a system settings screen and opens it from the hint link.
 */
package com.privino.connector;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the settings screen that the hint points to: developer options for USB, Wi-Fi or
 * Bluetooth settings for the other two.
 */
class HintLinkClickListener implements View.OnClickListener {

	ConnectorActivity activity;

	HintLinkClickListener(ConnectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String action;
		switch (activity.connectionType) {
		case 2:
			action = Settings.ACTION_WIFI_SETTINGS;
			break;
		case 4:
			action = Settings.ACTION_BLUETOOTH_SETTINGS;
			break;
		// Connection type 1 and any value not matched above open developer options.
		default:
			action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
			break;
		}
		activity.startActivity(new Intent(action));
	}
}
