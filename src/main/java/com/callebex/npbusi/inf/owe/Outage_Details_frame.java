/*
 * Opens the outstanding-goods detail window: the frame sets its title and gives its grid an
 * Outage_Details_ste model, which names the view it reads.
 */
package com.callebex.npbusi.inf.owe;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * 欠货明细表<br>
 **/
public class Outage_Details_frame extends Steframe {
	private static final long serialVersionUID = -6991967428312187607L;
	public Outage_Details_frame() throws HeadlessException {
		super("欠货明细表");
	}
	protected CSteModel getStemodel() {
		return new Outage_Details_ste(this );
	}
}
