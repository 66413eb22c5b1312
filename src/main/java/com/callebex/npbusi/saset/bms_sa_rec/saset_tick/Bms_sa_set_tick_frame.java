/*
 * Window for the sales settlement ticking screen. It gives the base frame its title, and
 * getStemodel supplies a Bms_sa_set_tick_ste bound to this frame.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_sa_set_tick_frame extends Steframe {

	public Bms_sa_set_tick_frame() {
		super("待勾兑销售结算单");
	}

	protected CSteModel getStemodel() {
		return new Bms_sa_set_tick_ste(this);
	}

	public static void main(String[] args) {
		Bms_sa_set_tick_frame test = new Bms_sa_set_tick_frame();
		test.pack();
		test.setVisible(true);
	}

}
