/*
 * Shows the ADB/USB connection screen and switches its hint views by work status. create() returns
 * the API 17 subclass when the platform version is at least 17 and that class loads; otherwise it
 * returns this base, which reads the ADB setting from Settings.Secure. onCreate must run before
 * onSetWorkStatus, because onSetWorkStatus uses the two hint fields that onCreate fills, without a
 * null check.
 */
package com.privino.connector;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.privino.connector.core.Utils;

//---------------------------------------------------------
class AdbHelper extends IConHelper
{
	TextView mHintText;
	TextView mHintLink;

	//---------------------------------------------------------
	public static AdbHelper create()
	{
		if (Utils.getVersion() >= 17)
		{
			// If loading or constructing the subclass throws, the exception is swallowed and the
			// base helper is returned instead.
			try
			{
				Class.forName("com.privino.connector.AdbHelper17");
				return new AdbHelper17();
			}
			catch (Exception e)
			{
			}
		}
		return new AdbHelper();
	}

	//---------------------------------------------------------
	@Override
	public void onCreate(ConnectorActivity act)
	{
		act.setContentView(R.layout.con_main_adb);
		act.initViews();
		mHintText = act.hintMessage;
		mHintLink = act.hintLink;
	}

	//---------------------------------------------------------
	@Override
	public void onSetWorkStatus(Activity activity, int ws)
	{
		// Work status picks the hint. For example, ws=1 with the ADB setting "0" asks the user to
		// enable ADB, ws=2 asks for a USB connection, and 3 or more hides both views.
		if (ws < 2 && isAdbDisabled(activity.getContentResolver()))
		{
			mHintLink.setVisibility(View.VISIBLE);
			mHintText.setVisibility(View.VISIBLE);

			mHintText.setText(R.string.con_phoneAdbEnable);
		}
		else if (ws < 3)
		{
			mHintLink.setVisibility(View.VISIBLE);
			mHintText.setVisibility(View.VISIBLE);
			mHintText.setText(R.string.strUsbConnect);
		}
		else
		{
			mHintText.setVisibility(View.INVISIBLE);
			mHintLink.setVisibility(View.INVISIBLE);
		}
		
	}
	//---------------------------------------------------------
	boolean isAdbDisabled(ContentResolver cr)
	{
		// Only the exact value "0" counts as disabled, so a missing setting (null) is treated as
		// enabled.
		return "0".equals(Settings.Secure.getString(cr, Settings.Secure.ADB_ENABLED));
	}
}
