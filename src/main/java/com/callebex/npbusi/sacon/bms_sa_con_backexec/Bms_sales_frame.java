/*
 * Top-level window for a sales order rollback screen, building Bms_sales_mde as its master-detail
 * model.
 */
package com.callebex.npbusi.sacon.bms_sa_con_backexec;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sales_frame extends MdeFrame{
	public Bms_sales_frame() {
		super("销售订单回退执行");
	}
	protected CMdeModel getMdeModel() {
		// Resets the user's default entry before the model is built, and again on pack and
		// dispose.
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sales_mde(this,"销售订单回退执行");
	}

	public static void main(String[] args) {
		Bms_sales_frame  frame = new Bms_sales_frame();
        frame.pack();
        frame.setVisible(true);

	}
	public void pack() {
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	public void dispose() {
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}
}
