/*
 * Opens a master-detail frame for merged web order management and supplies Web_sa_con_mde as its
 * model; main packs and shows it on its own.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

public class Web_sa_con_frame  extends MdeFrame{

	private static final long serialVersionUID = 1L;
	public Web_sa_con_frame(){
		super("网上订货合并管理");
	}
	protected CMdeModel getMdeModel() {
		return new Web_sa_con_mde(this, "网上订货管理");
	}
 
	public static void main(String args[]){
		Web_sa_con_frame bmdfr = new Web_sa_con_frame();
		bmdfr.pack();
		bmdfr.setVisible(true);
	}
	
}
