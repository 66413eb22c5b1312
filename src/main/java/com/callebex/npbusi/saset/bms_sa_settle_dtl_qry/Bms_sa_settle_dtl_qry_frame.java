/*
 * Opens the sales settlement detail query window with Bms_sa_settle_dtl_qry_ste as its model; pack
 * and dispose both call Entrychose.setDefaultUserEntryInfo before the base behaviour, so the
 * user's entry info is reset when the window is laid out and again when it closes.
 */
package com.callebex.npbusi.saset.bms_sa_settle_dtl_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

// 销售结算明细查询
public class Bms_sa_settle_dtl_qry_frame extends Steframe { 

	public Bms_sa_settle_dtl_qry_frame()	{
		super("销售结算单明细查询");
	}

	protected CSteModel getStemodel() {
		return new Bms_sa_settle_dtl_qry_ste(this);
	}
	
	//test
	public static void main(String[] args) {
		Bms_sa_settle_dtl_qry_frame frame = new Bms_sa_settle_dtl_qry_frame();
		frame.pack();
		frame.setVisible(true);
	}
	
	public void pack(){
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	public void dispose(){
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}
}
