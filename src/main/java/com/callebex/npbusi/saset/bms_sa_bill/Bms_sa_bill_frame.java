/*
 * Opens the invoice management window, whose master/detail model is built once the default entry
 * user info has been set up.
 */
package com.callebex.npbusi.saset.bms_sa_bill;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_bill_frame extends MdeFrame {

	public Bms_sa_bill_frame() {
		super("发票管理");
	}
	protected CMdeModel getMdeModel() {
		// 设置录入员默认角色
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sa_bill_mde(this, "发票管理");
	}

	public static void main(String[] args) {
		Bms_sa_bill_frame mdeFrame = new Bms_sa_bill_frame();
		mdeFrame.pack();
		mdeFrame.setVisible(true);
	}

}
