/*
 * Copies asu signal reports into MainActivity.signalLevel when the SignalStrength-based listener
 * cannot be loaded, and sets signalMax to 32 as well.
 */
package com.privino.meconnector;

import android.telephony.PhoneStateListener;

class MyPhoneStateListenerOld extends PhoneStateListener
{
	MainActivity mainActivity;
	@Override
	public void onSignalStrengthChanged(int asu)
	{
		mainActivity.signalLevel = asu;
	}

	MyPhoneStateListenerOld(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
		mainActivity.signalMax = 32;
	}
}
