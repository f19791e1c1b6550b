/*
 * A lazily created single instance that builds the explicit Intent naming ConnectorService, usable
 * both to start and to bind the service.
 */
package com.privino.connector;

import android.content.Context;
import android.content.Intent;

/**
 * Gives the intent that starts and binds ConnectorService.
 */
class ConnectorLauncher {

	private static ConnectorLauncher instance;

	static synchronized ConnectorLauncher getInstance() {
		if (instance == null)
			instance = new ConnectorLauncher();
		return instance;
	}

	Intent getServiceIntent(Context context) {
		return new Intent(context, ConnectorService.class);
	}
}
