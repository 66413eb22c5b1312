/*
 * Opens a Steframe window with a fixed title whose table is driven by a Sa_rec_ste model; main
 * builds, packs and shows one directly.
 */
package com.callebex.npbusi.query.sa_rec;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Sa_rec_frame extends Steframe {
	public Sa_rec_frame() {
		super("销售收款日报");
	}
	
	protected CSteModel getStemodel(){
		return new Sa_rec_ste(this);
	}
	public static void main(String[] args){
		Sa_rec_frame rcs_request_frame = new Sa_rec_frame();
		rcs_request_frame.pack();
		rcs_request_frame.setVisible(true);
	}
}
