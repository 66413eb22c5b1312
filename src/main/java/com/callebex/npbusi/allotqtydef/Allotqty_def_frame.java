/*
 * Window for sales quota definitions whose model is an Allotqty_def_mde; main packs and shows it
 * on its own.
 */
package com.callebex.npbusi.allotqtydef;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Allotqty_def_frame extends MdeFrame {

	public Allotqty_def_frame() {
		super("销售配额定义");
	}

	protected CMdeModel getMdeModel() {
		// Default user entry info is set before the model is built.
		Entrychose.setDefaultUserEntryInfo();
		Allotqty_def_mde smb = new Allotqty_def_mde(this, "销售配额定义");
		return smb;
	}

	public static void main(String[] args) {
		Allotqty_def_frame csmartcustomframe = new Allotqty_def_frame();

		csmartcustomframe.pack();
		csmartcustomframe.setVisible(true);
	}
}
