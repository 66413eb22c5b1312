/*
 * Opens a master-detail frame for sales order management and supplies Bms_sa_con_mde as its model.
 * Entrychose.setDefaultUserEntryInfo is called before the model is built, before the frame is
 * packed and before it is disposed, so each of those steps follows that call. main builds, packs
 * and shows the frame on its own.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_con_frame extends MdeFrame {

	private static final long serialVersionUID = -6306379675718230396L;

	public Bms_sa_con_frame() {
		super("销售订单管理");
	}

	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sa_con_mde(this, "销售订单管理");
	}

	public static void main(String[] args) {
		Bms_sa_con_frame bms_sa_con_frame = new Bms_sa_con_frame();
		bms_sa_con_frame.pack();
		bms_sa_con_frame.setVisible(true);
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
