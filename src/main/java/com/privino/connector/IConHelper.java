/*
 * Base for the per-connection screen helpers. Subclasses must implement onCreate. The pause,
 * destroy and work-status hooks do nothing by default, so a subclass overrides only the ones it
 * needs.
 */
package com.privino.connector;

import android.app.Activity;

//---------------------------------------------------------
abstract class IConHelper
{
	public abstract void onCreate(ConnectorActivity act);
	//---------------------------------------------------------
	public void onPause(ConnectorActivity act)
	{
	}
	//---------------------------------------------------------
	public void onDestroy(ConnectorActivity act)
	{
	}
	//---------------------------------------------------------
	void onSetWorkStatus(Activity activity, int workStatus)
	{

	}
}
