/*
 * Rebuilds a ClipboardHelper from a Parcel through its Parcel constructor, and makes arrays of it.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Each array slot that newArray returns starts as null.
 */
class ClipboardHelperCreator implements Parcelable.Creator<ClipboardHelper> {

	public ClipboardHelper createFromParcel(Parcel in) {
		return new ClipboardHelper(in);
	}

	public ClipboardHelper[] newArray(int size) {
		return new ClipboardHelper[size];
	}
}
