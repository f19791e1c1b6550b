/*
 * Handles the default-SMS-app role from KitKat on. getSmsApp returns an empty string when no app
 * or this app is the default. Both setSmsApp overloads build a change-default request through
 * createIntent and launch it. properSmsApp is true only when some other package holds the role.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

@TargetApi(Build.VERSION_CODES.KITKAT)
class SmsAppHelper19 extends SmsAppHelper
{
	@Override
	public String getSmsApp(Context context)
	{
    	String packageName = Telephony.Sms.getDefaultSmsPackage(context);
    	// no default SMS app counts the same as being the default one
    	if (packageName == null || packageName.equals(context.getPackageName()))
    		packageName = "";
		return packageName;
	}
	
	@Override
	public void setSmsApp(Activity activity, String packageName, int requestCode)
	{
		Intent intent = createIntent(activity, packageName);
		// The user's answer returns to the activity's result callback with the given requestCode.
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setSmsApp(Context context, String packageName)
	{
		Intent intent = createIntent(context, packageName);
		// NEW_TASK is required because the context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	Intent createIntent(Context context, String packageName)
	{
		// A null or empty package requests the role for this app itself.
		if (packageName == null || packageName.length() == 0)
			packageName = context.getPackageName();
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		return intent;
	}
	
	@Override
	public boolean properSmsApp(Context context)
	{
		// Another app's package as the default gives true, while this app's own package maps to ""
		// and gives false.
		return !getSmsApp(context).isEmpty();
	}

	
	
}
