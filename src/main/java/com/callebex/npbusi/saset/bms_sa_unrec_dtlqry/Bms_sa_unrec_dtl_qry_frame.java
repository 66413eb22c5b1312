/*
 * Desktop window for the unreceived-payment detail query. getStemodel supplies the
 * Bms_sa_unrec_dtl_qry_ste model, and both pack and dispose call
 * Entrychose.setDefaultUserEntryInfo before the superclass work, so that call runs when the window
 * is laid out and again when it closes.
 */
package com.callebex.npbusi.saset.bms_sa_unrec_dtlqry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_unrec_dtl_qry_frame extends Steframe {
    public Bms_sa_unrec_dtl_qry_frame() {
        super("未收款明细查询");
    }

    protected CSteModel getStemodel() {
        return new Bms_sa_unrec_dtl_qry_ste(this);
    }

    /**
     * Stand-alone launcher: the DefaultNPParam debug and develop flags and the debug database
     * settings must be set before the frame is constructed and packed.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;

        DefaultNPParam.debugdbip = "203.0.113.47";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbusrname = "npserver";

        Bms_sa_unrec_dtl_qry_frame w;
        (w = new Bms_sa_unrec_dtl_qry_frame()).pack();
        w.setVisible(true);
    }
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
