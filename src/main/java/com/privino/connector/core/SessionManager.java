/*
 * Keeps one engine in a static field so it can be started again later with the type it last used,
 * for example once Bluetooth has been switched on. All access goes through the class lock.
 */
package com.privino.connector.core;

import com.privino.connector.ConnectorEngine;

/**
 * Remembers the engine of a Bluetooth session so that it can be started again once Bluetooth
 * is switched on.
 */
public class SessionManager {

	static ConnectorEngine engine;

	public static synchronized void register(ConnectorEngine connector) {
		engine = connector;
	}

	public static synchronized void reset() {
		// Does nothing if no engine is registered or after shutdown(); otherwise it restarts with
		// the type the engine kept from its last start.
		if (engine != null)
			engine.start(engine.getConnectionType());
	}

	public static synchronized void shutdown() {
		engine = null;
	}
}
