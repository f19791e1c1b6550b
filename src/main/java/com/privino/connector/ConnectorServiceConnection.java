/*
 * Binds a ConnectorActivity to ConnectorService over a Messenger: on connect it stores the
 * Messenger, registers, then starts the activity's connection type. On disconnect it clears the
 * Messenger.
 */
package com.privino.connector;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * On connect it registers the activity with the service and starts its connection type.
 */
class ConnectorServiceConnection implements ServiceConnection {

	ConnectorActivity activity;

	ConnectorServiceConnection(ConnectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.service = new Messenger(binder);
		// Registering first makes the activity receive the start's own progress reports, as well
		// as the current progress that register replays.
		activity.sendCommand(ConnectorService.MESSAGE_REGISTER, 0);
		activity.sendCommand(ConnectorService.MESSAGE_START, activity.connectionType);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so the activity can tell that the service's Messenger is gone.
		activity.service = null;
	}
}
