/*
 * Opens the reconciliation window as a single-table frame whose model is
 * Bms_sa_reconciliation_ste. The constructor resets the default user entry info once the frame is
 * built, and main shows the frame on its own.
 */
package com.callebex.npbusi.saset.bms_sa_reconciliation;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

import java.awt.HeadlessException;

/*
 * 对账单领用主界面
 */
public class Bms_sa_reconciliation_frame extends Steframe {

	private static final long serialVersionUID = 1L;
	
	public Bms_sa_reconciliation_frame() throws HeadlessException {
		super("对账单领用");
		Entrychose.setDefaultUserEntryInfo();
	}
	
	protected CSteModel getStemodel() {
	    return new Bms_sa_reconciliation_ste(this);
	}
	
	public static void main(String[] args) {
	    Bms_sa_reconciliation_frame ef = new  Bms_sa_reconciliation_frame();
	    ef.pack();
	    ef.setVisible(true);
	}
}
