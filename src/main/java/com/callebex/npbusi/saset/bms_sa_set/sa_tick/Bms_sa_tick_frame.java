/*
 * Standalone window titled for building sales settlements from sales delivery notes. Its
 * getStemodel hook supplies a Bms_sa_tick_ste with this frame as owner, and main packs and shows
 * it.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/**
 * BMS销售由销售发货单生成结算单
 *
 * @see Bms_sa_tick_hov
 * @see Bms_sa_tick_ste
 */
public class Bms_sa_tick_frame extends Steframe {
    public Bms_sa_tick_frame() {
        super("由销售发货单生成销售结算单");
    }

    protected CSteModel getStemodel() {
        return new Bms_sa_tick_ste(this);
    }

    public static void main (String[] args) {
        Bms_sa_tick_frame frame = new Bms_sa_tick_frame();
        frame.pack();
        frame.setVisible(true);
    }
 }
