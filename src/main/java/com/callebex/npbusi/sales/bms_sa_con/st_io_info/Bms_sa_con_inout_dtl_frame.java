/*
 * Standalone window: the constructor passes its title to the base frame, getStemodel supplies a
 * new Bms_sa_con_inout_dtl_ste bound to this window, and main packs and shows it.
 */
package com.callebex.npbusi.sales.bms_sa_con.st_io_info;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_sa_con_inout_dtl_frame extends Steframe {
    public Bms_sa_con_inout_dtl_frame() {
        super("销售订单对应临时出库");
    }

    protected CSteModel getStemodel() {
        return new Bms_sa_con_inout_dtl_ste(this);
    }

    public static void main(String args[]) {
        Bms_sa_con_inout_dtl_frame f = new Bms_sa_con_inout_dtl_frame();
        f.pack();
        f.setVisible(true);
    }
}
