/*
 * Opens the online order merge window; getMdeModel supplies its header and detail model, and main
 * builds, sizes and shows the frame on its own.
 */
package com.callebex.npbusi.zx.websacon;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

public class Web_sa_con_frame extends MdeFrame {

	private static final long serialVersionUID = 1L;

	public Web_sa_con_frame() {
		super("网上订货合并管理");
	}

	protected CMdeModel getMdeModel() {
		return new Web_sa_con_mde(this, "网上订货管理");
	}

	public static void main(String[] args) {
		Web_sa_con_frame frame = new Web_sa_con_frame();
		frame.pack();
		frame.setVisible(true);
	}
}
