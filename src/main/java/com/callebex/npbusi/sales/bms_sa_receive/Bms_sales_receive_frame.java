/*
 * Top-level window for the sales receipt screen, whose getMdeModel builds the
 * Bms_sales_receive_mde that drives the master and detail grids.
 * Entrychose.setDefaultUserEntryInfo is called before the model is built, before pack and before
 * dispose. main opens the window on its own.
 */
package com.callebex.npbusi.sales.bms_sa_receive;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sales_receive_frame extends MdeFrame {
	private static final long serialVersionUID = -6567961105490728124L;

	public Bms_sales_receive_frame() {
		super("销售回执管理");
	}

	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sales_receive_mde(this, "销售回执管理");
	}
	public static void main(String[] args) {
		Bms_sales_receive_frame f = new Bms_sales_receive_frame();
		f.pack();
		f.setVisible(true);
	}
	@Override
	public void pack() {
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	@Override
	public void dispose() {
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}
	

}
