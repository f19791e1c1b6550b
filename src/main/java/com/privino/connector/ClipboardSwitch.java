/*
 * One call by which the engine's clipboard is emptied or its button shown again.
 */
package com.privino.connector;

/**
 * Tells the engine to empty its clipboard (cancel) or to show its button again.
 */
interface ClipboardSwitch {
	void sendClipboardState(boolean cancel);
}
