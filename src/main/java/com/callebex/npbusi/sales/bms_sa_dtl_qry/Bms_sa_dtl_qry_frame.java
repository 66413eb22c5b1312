/*
 * Opens the sales shipment detail query window with Bms_sa_dtl_qry_ste as its model; main builds,
 * packs and shows it.
 */
package com.callebex.npbusi.sales.bms_sa_dtl_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_dtl_qry_frame extends Steframe {

	public Bms_sa_dtl_qry_frame() {
		super("销售发货单明细查询");
	}

	protected CSteModel getStemodel() {
		CSteModel stemodel = new Bms_sa_dtl_qry_ste(this);
		return stemodel;
	}

	public static void main(String[] args) {
		
  Bms_sa_dtl_qry_frame frame = new Bms_sa_dtl_qry_frame();
  frame.pack();
  
  frame.setVisible(true);
	
	}

	/**
	 * Both pack and dispose call Entrychose.setDefaultUserEntryInfo before the base class runs.
	 */
	public void pack(){
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	
	public void dispose(){
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}
}
