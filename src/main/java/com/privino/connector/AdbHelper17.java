/*
 * Gives the same ADB check but reads ADB_ENABLED from Settings.Global; AdbHelper.create() picks it
 * on API 17 and up, and a null value still counts as enabled.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.provider.Settings;

//---------------------------------------------------------
@TargetApi(17)
class AdbHelper17 extends AdbHelper
{
	//---------------------------------------------------------
	@Override
	boolean isAdbDisabled(ContentResolver cr)
	{
		return "0".equals(Settings.Global.getString(cr, Settings.Global.ADB_ENABLED));
	}
}
