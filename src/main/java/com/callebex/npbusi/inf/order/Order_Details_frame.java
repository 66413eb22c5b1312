/*
 * Opens the interface order detail window: the frame sets its title and hands its grid an
 * Order_Details_ste model, which supplies the data source and filter.
 */
package com.callebex.npbusi.inf.order;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * 接口订单明细表<br>
 **/
public class Order_Details_frame extends Steframe {
	private static final long serialVersionUID = -6991967428312187607L;
	public Order_Details_frame() throws HeadlessException {
		super("接口订单明细表");
	}
	protected CSteModel getStemodel() {
		return new Order_Details_ste(this );
	}
}
