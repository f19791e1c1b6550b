/*
 * A Parcelable report sent between engine and screens. Its seven fields are written to the parcel
 * and read back in one fixed order.
 */
package com.privino.connector;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the engine tells its clients: 1 progress, 2 ask to switch Bluetooth on, 3 error,
 * 4 clipboard button, 6 take a picture.
 */
public class ConnectorMessage implements Parcelable {

	int type;
	/**
	 * Meaning depends on type: the state for progress (0 stopped, 1 waiting, 8 connected) and 1
	 * show or 0 hide for the clipboard button.
	 */
	int arg;
	/**
	 * Progress amount; the screens test shows 512 of a total of 2048 shown as 25 percent for state
	 * 12.
	 */
	long current;
	long total;
	int connectionType;
	String text;
	/**
	 * Optional detail, such as an exception's text for an error; may be null.
	 */
	String extra;

	ConnectorMessage(int type, int arg, long current, long total, int connectionType, String text, String extra) {
		this.type = type;
		this.arg = arg;
		this.current = current;
		this.total = total;
		this.connectionType = connectionType;
		this.text = text;
		this.extra = extra;
	}

	public static final Parcelable.Creator<ConnectorMessage> CREATOR = new Parcelable.Creator<ConnectorMessage>() {
		public ConnectorMessage createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes; reordering either side would mix up
			// fields of the same width.
			return new ConnectorMessage(in.readInt(), in.readInt(), in.readLong(), in.readLong(),
					in.readInt(), in.readString(), in.readString());
		}

		public ConnectorMessage[] newArray(int size) {
			return new ConnectorMessage[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(arg);
		dest.writeLong(current);
		dest.writeLong(total);
		dest.writeInt(connectionType);
		dest.writeString(text);
		dest.writeString(extra);
	}
}
