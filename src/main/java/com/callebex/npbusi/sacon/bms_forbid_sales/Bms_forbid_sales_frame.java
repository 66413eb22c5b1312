/*
 * Window for managing forbidden and restricted-sales documents. It hands the Steframe base a
 * Bms_forbid_sales_ste model, and main packs it and shows it as a standalone program.
 */
package com.callebex.npbusi.sacon.bms_forbid_sales;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_forbid_sales_frame
    extends Steframe {
  public Bms_forbid_sales_frame() {
    super("禁销限销管理");
  }

  protected CSteModel getStemodel() {
    return new Bms_forbid_sales_ste(this);
  }

  public static void main(String[] args) {
    Bms_forbid_sales_frame bms_forbid_sales_frame1 = new
        Bms_forbid_sales_frame();
    bms_forbid_sales_frame1.pack();
    bms_forbid_sales_frame1.setVisible(true);
  }
}
