/*
 * Plain holder for one Bluetooth device's name, address and bond state, with public mutable fields
 * and no logic.
 */
package com.privino.connector.core;

//---------------------------------------------------------
class BtDevice
{
	public String name;
	public String address;
	public int bondState;
}
