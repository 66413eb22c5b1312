/*
 * Window for online order approval records: it hands Steframe its title and a WebSAConApp_ste
 * model bound to this frame, and main packs and shows it.
 */
package com.callebex.npbusi.zx.approvewebsacon;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class WebSAConApp_frame extends Steframe {

	private static final long serialVersionUID = 1L;

	public WebSAConApp_frame() {
		super("网上订单审批记录");
	}

	protected CSteModel getStemodel() {
		return new WebSAConApp_ste(this);
	}
	
	public static void main(String args[]) {
		WebSAConApp_frame f = new WebSAConApp_frame();
		f.pack();
		f.setVisible(true);
	}
}
