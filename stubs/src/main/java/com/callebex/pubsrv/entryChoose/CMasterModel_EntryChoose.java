package com.callebex.pubsrv.entryChoose;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

/**
 * Stand-in for the maker's shared services (pubsrv): a master model that works in the entry of the
 * current session.
 */
public abstract class CMasterModel_EntryChoose extends CMasterModel implements EntryChoosable {
	public CMasterModel_EntryChoose(CFrame frame, String title, CMdeModel mdemodel) {
		super(frame, title, mdemodel);
	}

	public Entry getEntry() {
		return new Entry(ClientUserManager.getCurrentUser().getEntryid(), ClientUserManager.getCurrentUser().getEntryname());
	}
}
