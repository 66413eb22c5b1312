/*
 * Window for the goods lines of forbidden or restricted sales. It gives the Steframe base a
 * Bms_forbid_sa_goods_ste model built without a master, and main packs it and shows it as a
 * standalone program.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.goods;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Bms_forbid_sa_goods_frame
    extends Steframe {
  public Bms_forbid_sa_goods_frame() {
    super("禁限销货品");
  }

  protected CSteModel getStemodel() {
    Bms_forbid_sa_goods_ste ste;
    ste = new Bms_forbid_sa_goods_ste(this);
    return ste;
  }

  public static void main(String[] args) {
    Bms_forbid_sa_goods_frame bms_forbid_sa_goods_frame1 = new
        Bms_forbid_sa_goods_frame();
    bms_forbid_sa_goods_frame1.pack();
    bms_forbid_sa_goods_frame1.setVisible(true);
  }

}
