/*
 * Opens the sales receipt offset window, with getStemodel supplying a BmsSaRecOffset_ste as its
 * grid model; main packs and shows it standalone.
 */
package com.callebex.npbusi.saset.bms_sa_rec_offset;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/**
 * 销售收款冲调
 */
public class BmsSaRecOffset_frame extends Steframe {

	public BmsSaRecOffset_frame() {
		super("销售收款冲调");
	}

	private static final long serialVersionUID = 6595786398670617109L;

	protected CSteModel getStemodel() {
		return new BmsSaRecOffset_ste(this);
	}

	public static void main(String args[]) {
		BmsSaRecOffset_frame frm = new BmsSaRecOffset_frame();
		frm.pack();
		frm.setVisible(true);

	}

}
