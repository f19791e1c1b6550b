/*
 * Holds an ordered set of MigAccount entries that can be iterated, looked up by name and sent
 * across processes as a Parcel. writeToParcel and the Parcel constructor move the whole vector as
 * one list, so both must agree on the element type.
 */
package com.privino.connector.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Vector;

public class MigAccounts implements Parcelable,Iterable<MigAccount> {

	Vector<MigAccount> accounts = new Vector<MigAccount>();
	
	public void add(MigAccount a)
	{
		accounts.add(a);
	}
	
	public boolean isEmpty()
	{
		return accounts.isEmpty();
	}

	public MigAccount findAccount(String name)
	{
		for(MigAccount a:accounts)
		{
			// The == test lets a null name match an account whose name is also null; otherwise
			// names compare with equals, and the first match in insertion order wins.
			if(a.getName() == name || (a.getName() != null && a.getName().equals(name)))
			{
				return a;
			}
		}
		return null;
	}
	// Iterable implementation
	public Iterator<MigAccount> iterator() {
	    return accounts.iterator();
	}
	public static final Parcelable.Creator<MigAccounts> CREATOR 
    	= new MigAccountsCreator();
	public int describeContents() {
	    return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeList(accounts);
	}
	MigAccounts(Parcel in)
	{
		in.readList(accounts, MigAccount.class.getClassLoader());
	}
	
	public MigAccounts() {
		
	}

}
