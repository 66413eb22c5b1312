/*
 * Launches the rollback screen: main builds, packs and shows the frame, and when the frame asks
 * getMdeModel for its master-detail model, the user's default entry information is loaded first.
 */
package com.callebex.npbusi.sales.bms_sales_back_return;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_saback_return_frame extends MdeFrame {
	private static final long serialVersionUID = 1L;

	public Bms_saback_return_frame() {
		super("回退销退业务");
	}

	protected CMdeModel getMdeModel(){
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_saback_return_mde(this,"回退销退业务");
	}

	public static void main(String[] args){
		Bms_saback_return_frame frame = new Bms_saback_return_frame();
		frame.pack();
		frame.setVisible(true);
	}
}
