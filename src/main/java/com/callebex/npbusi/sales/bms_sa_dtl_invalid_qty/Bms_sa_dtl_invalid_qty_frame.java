/*
 * Opens the query window for voided sales detail records, backed by the model
 * Bms_sa_dtl_invalid_qty_ste. Both pack and dispose call Entrychose.setDefaultUserEntryInfo before
 * the base method. The user's entry info is therefore reset when the window is laid out and again
 * when it closes.
 */
package com.callebex.npbusi.sales.bms_sa_dtl_invalid_qty;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.pubsrv.Entrychose;

@SuppressWarnings("serial")
public class Bms_sa_dtl_invalid_qty_frame extends Steframe {
    public Bms_sa_dtl_invalid_qty_frame() {
        super("销售单作废信息查询");
    }
    
    protected CSteModel getStemodel() {
        return new Bms_sa_dtl_invalid_qty_ste(this);
    }
    
    public static void main(String[] args) {
        Bms_sa_dtl_invalid_qty_frame frame = new Bms_sa_dtl_invalid_qty_frame();
        frame.pack();
        frame.setVisible(true);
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
