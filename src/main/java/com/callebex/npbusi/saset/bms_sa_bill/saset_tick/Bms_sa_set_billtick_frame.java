/*
 * Standalone window for this screen: it supplies a Bms_sa_set_billtick_ste model bound to this
 * frame as its table model, and main builds, packs and shows it with the given title.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_tick;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_sa_set_billtick_frame extends Steframe {
        
    @Override
    protected CSteModel getStemodel() {
        CSteModel stemodel = new Bms_sa_set_billtick_ste(this);
        return stemodel;
    }

    public static void main(String[] args) {
    	Bms_sa_set_billtick_frame frame = new Bms_sa_set_billtick_frame();
    	frame.pack();
        frame.setVisible(true);
    }

	public Bms_sa_set_billtick_frame() {
		super("待勾兑销售结算单");
	}

}
