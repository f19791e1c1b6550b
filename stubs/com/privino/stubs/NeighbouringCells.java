/*
 * Stand-in for the phone's telephony service where Robolectric has none: the neighbouring
 * cells are the GSM and WCDMA cells that the test or the host set with setAllCellInfo.
 * Named in robolectric.properties.
 */
package com.privino.stubs;

import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@Implements(TelephonyManager.class)
public class NeighbouringCells extends ShadowTelephonyManager {

	@Implementation
	protected List<NeighboringCellInfo> getNeighboringCellInfo() {
		List<NeighboringCellInfo> cells = new ArrayList<NeighboringCellInfo>();
		for (CellInfo info : getAllCellInfo()) {
			if (info instanceof CellInfoGsm)
				cells.add(new NeighboringCellInfo((CellInfoGsm) info));
			else if (info instanceof CellInfoWcdma)
				cells.add(new NeighboringCellInfo((CellInfoWcdma) info));
		}
		return cells;
	}
}
