/*
 * Opens the sales receipt detail query window, whose grid model is a Bms_sa_rec_dtl_qry_ste built
 * in getStemodel. Both pack and dispose call Entrychose.setDefaultUserEntryInfo before delegating
 * to Steframe, so showing or closing the window reapplies the default entry info.
 */
package com.callebex.npbusi.saset.bms_sa_rec_dtlqry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_rec_dtl_qry_frame extends Steframe {

	public Bms_sa_rec_dtl_qry_frame() {
		super("销售收款单明细查询");
	}

	protected CSteModel getStemodel() {
		return new Bms_sa_rec_dtl_qry_ste(this);
	}

	public static void main(String[] args) {
		Bms_sa_rec_dtl_qry_frame frm = new Bms_sa_rec_dtl_qry_frame();
		frm.pack();
		frm.setVisible(true);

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
