/*
 * Builds the top-level window for the sales settlement adjustment screen around
 * Bms_sa_set_adjust_mde. It resets the default user entry info before the model is built, before
 * packing, and before disposing. main opens the window directly.
 */
package com.callebex.npbusi.saset.bms_sa_set_adjust;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/**
 * 销售结算补差单管理Frame
 */
public class Bms_sa_set_adjust_frame extends MdeFrame {

	public Bms_sa_set_adjust_frame() {

		super("销售结算补差单管理");
	}

	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();	//设置默认录入公司
		CMdeModel m = new Bms_sa_set_adjust_mde(this, "销售结算补差单管理");
		return m;

	}
	
	public static void main(String args[]) {
		Bms_sa_set_adjust_frame frm = new Bms_sa_set_adjust_frame();
		frm.pack();
		frm.setVisible(true);
	}

	public void pack() {
		Entrychose.setDefaultUserEntryInfo();	//设置默认录入公司
		super.pack();
	}

	public void dispose() {
		Entrychose.setDefaultUserEntryInfo();	//设置默认录入公司
		super.dispose();

	}
}
