/*
 * Invoice settings window that builds an InvoiceSet_ste model bound to itself; main opens it on
 * its own, packed and visible.
 */
package com.callebex.npbusi.saset.invoice_no_set;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class InvoiceSet_frame extends Steframe {
	public InvoiceSet_frame() {
		super("发票设置");
	}

	protected CSteModel getStemodel() {
		return new InvoiceSet_ste( this);
	}

	public static void main(String[] args) {
	    InvoiceSet_frame mv=new InvoiceSet_frame();
        mv.pack();
        mv.setVisible(true);
	}
}
