/*
 * Window for interface order management whose content is an Sa_interface_mde model; main shows it
 * as a standalone window.
 */
package com.callebex.npbusi.inf;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

public class Sa_interface_frame extends MdeFrame
{

	public Sa_interface_frame()
	{
		super("接口订单管理");
	}
	
	protected CMdeModel getMdeModel(){		
		return new Sa_interface_mde(this, "接口订单管理");
	}
	
	public static void main(String[] args)
	{
		Sa_interface_frame frame = new Sa_interface_frame();
		frame.pack();
		frame.setVisible(true);
	}

}
