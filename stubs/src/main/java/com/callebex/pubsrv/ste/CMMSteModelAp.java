package com.callebex.pubsrv.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

/**
 * Stand-in for the maker's shared services (pubsrv): the master model of a MultiTabMdeFrame.
 */
public abstract class CMMSteModelAp extends CSteModelAp {
	public CMMSteModelAp(CFrame frame, String title) {
		super(frame, title);
	}
}
