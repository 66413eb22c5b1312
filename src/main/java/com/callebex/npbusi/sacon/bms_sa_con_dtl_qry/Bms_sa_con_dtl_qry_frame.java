/*
 * Single-table window for sales order detail queries, hosting Bms_sa_con_dtl_qry_ste. It calls
 * Entrychose.setDefaultUserEntryInfo before packing and again on disposal, bracketing the window's
 * use of any entry switched inside it.
 */
package com.callebex.npbusi.sacon.bms_sa_con_dtl_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

/**
 * 销售订单明细查询
 */

public class Bms_sa_con_dtl_qry_frame extends Steframe {

	public Bms_sa_con_dtl_qry_frame() {
		super("销售订单明细查询");
	}
	protected CSteModel getStemodel() {
		return new Bms_sa_con_dtl_qry_ste(this);
	}

	public static void main(String args[]) {
		Bms_sa_con_dtl_qry_frame bms_sa_con_dtl_qry_frame = new Bms_sa_con_dtl_qry_frame();
		bms_sa_con_dtl_qry_frame.pack();
		bms_sa_con_dtl_qry_frame.setVisible(true);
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
