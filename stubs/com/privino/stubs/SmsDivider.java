/*
 * Stand-in for the phone's SMS service where Robolectric has none: SmsManager.divideMessage
 * asks that service for the subscription, so this shadow splits the text itself, into parts of
 * 153 characters as concatenated GSM messages carry. Named in robolectric.properties.
 */
package com.privino.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class SmsDivider extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		// A 154–160 character GSM text gives two parts here; SmsManager gives one.
		for (int i = 0; i < text.length(); i += 153)
			parts.add(text.substring(i, Math.min(text.length(), i + 153)));
		return parts;
	}
}
