/*
 * Opens the forbid-document master model alone in a plain frame titled 禁限销管理, without the customer
 * and goods tabs that the tabbed frame of the same name adds.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.forbid;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/**
 * <p>Title: Bms_forbid_sa_frame独立面板</p>
 * <p>Description: 禁限销管理</p>
 */
public class Bms_forbid_sa_frame extends Steframe {
  public Bms_forbid_sa_frame() {
    super("禁限销管理");
  }

  protected CSteModel getStemodel() {
    return new Bms_forbid_sa_ste(this);
  }

  public static void main(String[] args) {
	Bms_forbid_sa_frame frame = new Bms_forbid_sa_frame();
    frame.pack();
    frame.setVisible(true);
  }
}
