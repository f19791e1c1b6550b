/*
 * Keeps a history of at most ten text clips, in insertion order, and writes it to a Parcel as one
 * list so it can pass between Android components; the Parcel constructor rebuilds the same vector.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class ClipboardHelper implements Parcelable {

	Vector<ClipboardItem> items = new Vector<ClipboardItem>();

	public void addItem(String s)
	{
		// Adding an eleventh clip first drops index 0, the oldest, so size() never goes above ten.
		if(items.size() >= 10)
		{
			// remove oldest item if we reached limit
			items.remove(0);
		}
		items.add(new ClipboardItem(s));
	}

	public int size()
	{
		return items.size();
	}

	public String getItemText(int idx)
	{
		return items.elementAt(idx).getText();
	}


	public static final Parcelable.Creator<ClipboardHelper> CREATOR 
    	= new ClipboardHelperCreator();
	public int describeContents() {
	    return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeList(items);
	}
	public ClipboardHelper(Parcel in)
	{
		// Reads back the list that writeToParcel wrote; the ClipboardItem class loader lets the
		// list's elements be recreated.
		in.readList(items, ClipboardItem.class.getClassLoader());
	}
	
	public ClipboardHelper() 
	{
		
	}
	
	
}
