/*
 * Standalone window for choosing invoice rows. The constructor sets its title, and getStemodel
 * builds a Bms_sa_set_invoice_ste bound to this frame, so that model's hov stays null. main
 * creates the frame, packs it and shows it.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_invoice;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 *
 * 用Jframe显示选择发票单Ste的窗口。
 *
 */
public class Bms_sa_set_invoice_frame extends Steframe {

    public Bms_sa_set_invoice_frame() throws HeadlessException {
        super("选择发票单");
    }

    protected CSteModel getStemodel() {
        return new Bms_sa_set_invoice_ste(this);
    }

    public static void main(String[] argv) {
        Bms_sa_set_invoice_frame frame = new Bms_sa_set_invoice_frame();
        // 初始化并且按照Frame的首选大小摆放组件
        frame.pack();
        // 让Frame显示
        frame.setVisible(true);
    }
}
