/*
 * Opens the forbid-sales customer model alone in a plain frame titled 禁限销客户; built without a
 * master, that model refuses every new row and every deletion.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.custom;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/**
 * <p>Title: Bms_forbid_sa_custom_frame独立面板</p>
 * <p>Description: 禁限销客户</p>
 */
public class Bms_forbid_sa_custom_frame extends Steframe {
  public Bms_forbid_sa_custom_frame() {
    super("禁限销客户");
  }

  protected CSteModel getStemodel() {
    return new Bms_forbid_sa_custom_ste(this);
  }

  public static void main(String[] args) {
    Bms_forbid_sa_custom_frame frame = new Bms_forbid_sa_custom_frame();
    frame.pack();
    frame.setVisible(true);
  }
}
