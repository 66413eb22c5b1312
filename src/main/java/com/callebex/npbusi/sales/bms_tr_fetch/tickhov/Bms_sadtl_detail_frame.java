/*
 * Standalone window for the sales detail model; main builds, packs and shows it. The model gets
 * this frame and no tickHov, so it uses its default wheres.
 */
package com.callebex.npbusi.sales.bms_tr_fetch.tickhov;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_sadtl_detail_frame extends  Steframe{
	public Bms_sadtl_detail_frame(){
		super("销售明细");
	}
	@Override
	protected CSteModel getStemodel() {
		return new Bms_sadtl_detail_ste(this);
	}
	public static void main(String args[]) {
		Bms_sadtl_detail_frame frame = new Bms_sadtl_detail_frame();
		frame.pack();
		frame.setVisible(true);
	}
	
}
