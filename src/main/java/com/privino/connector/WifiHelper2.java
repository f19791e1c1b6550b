/*
 * Runs the Wi-Fi connection screen. If Wi-Fi is off, onCreate asks the user to enable it and
 * finishes the activity on either answer. Otherwise it holds a Wi-Fi lock and shows the device's
 * IPv4 address. onSetWorkStatus switches the hints, and onDestroy releases the lock and calls
 * cancel() on the activity. The hint fields are set only on the enabled path, so onSetWorkStatus
 * checks them for null.
 */
package com.privino.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

//---------------------------------------------------------
class WifiHelper2 extends IConHelper
{
	WifiManager.WifiLock mWifiLock;
	WifiManager mManager;
	TextView mHintText;
	TextView mHintLink;

	//---------------------------------------------------------
	@Override
	public void onCreate(final ConnectorActivity activity)
	{
		activity.setContentView(R.layout.con_main_wifi);
		activity.initViews();

		mManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

		// A null manager skips the dialog and goes to the else branch: no lock is taken, and the
		// address text becomes "No Wi-Fi service".
		if (mManager != null && !mManager.isWifiEnabled())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.con_open_wifidisabled)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Opens the wireless settings and then finishes, so the user must
							// relaunch after enabling Wi-Fi.
							activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							activity.finish();
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							activity.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{

			if (mManager != null)
			{
				mWifiLock = mManager.createWifiLock(activity.getPackageName());
				// Without reference counting, the single release() in onDestroy frees the lock
				// however many times it was acquired.
				mWifiLock.setReferenceCounted(false);
				mWifiLock.acquire();
			}
			else
			{
				mWifiLock = null;
			}

			activity.userMessage.setText(getLocalIpAddress(activity));
			mHintText = activity.hintMessage;
			mHintLink = activity.hintLink;
		}
	}

	//---------------------------------------------------------
	@Override
	public void onSetWorkStatus(Activity activity, int ws)
	{

		// Both hints show for ws of 1 or less and hide otherwise, so the two views always share
		// one visibility.
		if (mHintText != null)
			mHintText.setVisibility((ws <= 1) ? View.VISIBLE : View.INVISIBLE);
		if (mHintLink != null)
			mHintLink.setVisibility((ws > 1) ? View.INVISIBLE : View.VISIBLE);

	}

	//---------------------------------------------------------
	@Override
	public void onDestroy(ConnectorActivity act)
	{
		// The lock stays null when Wi-Fi was disabled at creation or no manager was available.
		if (mWifiLock != null)
			mWifiLock.release();

		act.cancel();
	}

	//---------------------------------------------------------
	public static String getLocalIpAddress(Context ctx)
	{
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return "No Wi-Fi service";

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return "Unable to get Wi-Fi info";

		int address = wifiInfo.getIpAddress();
		if (address == 0)
			return "No Wi-Fi address";

		// getIpAddress packs the lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1.
		// Masking with 0xff discards the sign bits of the top shift.
		return String.format("%d.%d.%d.%d",
				(address >> 0) & 0xff,
				(address >> 8) & 0xff,
				(address >> 16) & 0xff,
				(address >> 24) & 0xff
		);
	}
}
