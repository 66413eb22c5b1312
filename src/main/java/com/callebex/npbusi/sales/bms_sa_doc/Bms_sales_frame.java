/*
 * MDE window for the sales shipment document, backed by Bms_sales_mde. It resets the user's
 * default entry information through Entrychose before the model is created, when the window is
 * packed and when it is disposed, so each of these steps begins from the defaults.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sales_frame extends MdeFrame {
    private static final long serialVersionUID = -458827672220862199L;

    public Bms_sales_frame() {
        super("销售发货单管理");
    }

    protected CMdeModel getMdeModel() {
        Entrychose.setDefaultUserEntryInfo();
        return new Bms_sales_mde(this, "销售发货单管理");
    }
    public static void main(String args[]) {
        Bms_sales_frame f = new Bms_sales_frame();
        f.pack();
        f.setVisible(true);
    }
    public void pack() {
        Entrychose.setDefaultUserEntryInfo();
        super.pack();
    }

    public void dispose() {
       Entrychose.setDefaultUserEntryInfo();
        super.dispose();
    }
}
