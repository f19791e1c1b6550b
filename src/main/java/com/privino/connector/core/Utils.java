/*
 * Gives the API level of the running device.
 */
package com.privino.connector.core;

import android.os.Build;

public class Utils {

	public static int getVersion() {
		return Build.VERSION.SDK_INT;
	}
}
