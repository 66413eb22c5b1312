package com.callebex.pubsrv.entryChoose;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

/**
 * Stand-in for the maker's shared services (pubsrv): a single-table model that works in the entry
 * of the current session.
 */
public abstract class CSteModelAp_EntryChoose extends CSteModelAp {
	public CSteModelAp_EntryChoose(CFrame frame, String title) {
		super(frame, title);
	}

	public Entry getEntry() {
		return new Entry(ClientUserManager.getCurrentUser().getEntryid(), ClientUserManager.getCurrentUser().getEntryname());
	}
}
