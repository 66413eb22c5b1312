/*
 * Launches sales-return processing: main builds, packs and shows the frame, which uses
 * DisposeSalesBack_mde as its master-detail model.
 */
package com.callebex.npbusi.sales.bms_st_rg_plan;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

public class DisposeSalesBack_frame extends MdeFrame {
	private static final long serialVersionUID = -7157625199485017393L;

	public DisposeSalesBack_frame() {
		super("销退业务处理");
	}

	protected CMdeModel getMdeModel(){
		return new DisposeSalesBack_mde(this,"销退业务处理");
	}

	public static void main(String[] args){
		DisposeSalesBack_frame frame = new DisposeSalesBack_frame();
		frame.pack();
		frame.setVisible(true);
	}
}
