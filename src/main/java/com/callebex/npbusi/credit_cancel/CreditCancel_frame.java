/*
 * Opens the credit-level cancellation window and builds its master-detail model.
 */
package com.callebex.npbusi.credit_cancel;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/**
 * 信誉额度取消frame
 */

public class CreditCancel_frame extends MdeFrame{

	public CreditCancel_frame() {
		super("信誉额度取消");
	}

	protected CMdeModel getMdeModel() {
		// Entry info is set up before the model is created.
		Entrychose.setDefaultUserEntryInfo();
		return new CreditCancel_mde(this, "信誉额度取消");
	}

}
