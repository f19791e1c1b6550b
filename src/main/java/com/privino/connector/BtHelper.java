/*
 * Shows the Bluetooth layout and starts Bluetooth only after the layout and its views have been
 * set up.
 */
package com.privino.connector;

//---------------------------------------------------------
class BtHelper extends IConHelper
{
	//---------------------------------------------------------
	@Override
	public void onCreate(ConnectorActivity act)
	{
		act.setContentView(R.layout.con_main_bt);
		act.initViews();

		act.startBluetooth();
	}
}
