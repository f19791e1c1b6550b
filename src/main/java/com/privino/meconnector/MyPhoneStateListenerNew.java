/*
 * Copies signal reports into MainActivity.signalLevel, from both the single asu callback and the
 * GSM value of SignalStrength, and the constructor sets signalMax to 32 as their scale.
 */
package com.privino.meconnector;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class MyPhoneStateListenerNew extends PhoneStateListener
{
	MainActivity mainActivity;
	@Override
	public void onSignalStrengthChanged(int asu)
	{
		mainActivity.signalLevel = asu;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		mainActivity.signalLevel = signalStrength.getGsmSignalStrength();
	}

	MyPhoneStateListenerNew(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
		mainActivity.signalMax = 32;
	}
}
