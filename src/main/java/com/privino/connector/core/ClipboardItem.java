/*
 * A Parcelable holding one clipboard text, written as a single string and read back by CREATOR in
 * the same way.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One text taken from the phone's clipboard.
 */
class ClipboardItem implements Parcelable {

	/**
	 * May be null; writeString and readString carry null through the parcel.
	 */
	String text;

	ClipboardItem(String text) {
		this.text = text;
	}

	String getText() {
		return text;
	}

	/**
	 * Reading one string mirrors the single writeString, so both must change together.
	 */
	public static final Parcelable.Creator<ClipboardItem> CREATOR = new Parcelable.Creator<ClipboardItem>() {
		public ClipboardItem createFromParcel(Parcel in) {
			return new ClipboardItem(in.readString());
		}

		public ClipboardItem[] newArray(int size) {
			return new ClipboardItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
	}
}
