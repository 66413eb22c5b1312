/*
 * Standalone window for the order header, whose single-table model is a Sa_con_doc_ste created in
 * getStemodel.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Sa_con_doc_frame extends Steframe {
	private static final long serialVersionUID = -5251338757992820264L;

	public Sa_con_doc_frame(){
		super("订单总单");
	}
	
	protected CSteModel getStemodel() {
		return new Sa_con_doc_ste(this);
	}

	public static void main(String[] args) {
		
		Sa_con_doc_frame scf = new Sa_con_doc_frame();
		scf.pack();
		scf.setVisible(true);
	}

}
