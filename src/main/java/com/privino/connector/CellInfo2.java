/*
 * Static pass-throughs to three NeighboringCellInfo getters, so that calls to them are made only
 * through this class.
 */
package com.privino.connector;

import android.telephony.NeighboringCellInfo;

/**
 * Neighbouring cell members that came with API 5; loaded by name so older phones can skip it.
 */
public class CellInfo2 {

	static int getNetworkType(NeighboringCellInfo info) {
		return info.getNetworkType();
	}

	static int getPsc(NeighboringCellInfo info) {
		return info.getPsc();
	}

	static int getLac(NeighboringCellInfo info) {
		return info.getLac();
	}
}
