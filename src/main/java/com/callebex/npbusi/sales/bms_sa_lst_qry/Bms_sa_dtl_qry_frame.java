/*
 * Opens the sales shipment detail query window, whose table model is a Bms_sa_dtl_qry_ste bound to
 * this frame; main shows the window on its own.
 */
package com.callebex.npbusi.sales.bms_sa_lst_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_dtl_qry_frame extends Steframe {
    public Bms_sa_dtl_qry_frame() {
        super("销售发货单明细查询");
    }

    protected CSteModel getStemodel() {
        return new Bms_sa_dtl_qry_ste(this);
    }

    public static void main(String[] args) {
        Bms_sa_dtl_qry_frame bms_sa_dtl_qry_frame1 = new Bms_sa_dtl_qry_frame();
        bms_sa_dtl_qry_frame1.pack();
        bms_sa_dtl_qry_frame1.setVisible(true);
    }

    /**
     * Laying out the window and closing it both reset the entry info to the user's default, so an
     * entry switched inside the window does not stay in effect.
     */
    @Override
    public void pack() {
        Entrychose.setDefaultUserEntryInfo();
        super.pack();
    }

    @Override
    public void dispose() {
        Entrychose.setDefaultUserEntryInfo();
        super.dispose();
    }
}
