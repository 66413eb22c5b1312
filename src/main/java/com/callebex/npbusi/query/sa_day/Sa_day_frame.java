/*
 * Opens a Steframe window with a fixed title whose table is driven by a Sa_day_ste model; main
 * builds, packs and shows one directly.
 */
package com.callebex.npbusi.query.sa_day;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Sa_day_frame extends Steframe {
	public Sa_day_frame() {
		super("销售发货日报");
	}
	
	protected CSteModel getStemodel(){
		return new Sa_day_ste(this);
	}
	public static void main(String[] args){
		Sa_day_frame rcs_request_frame = new Sa_day_frame();
		rcs_request_frame.pack();
		rcs_request_frame.setVisible(true);
	}
}
