/*
 * Window for hospital usage-slip code matching that hosts the Husemv_order_dtl_ste model; main
 * packs and shows it stand-alone.
 */
package com.callebex.npbusi.saset.inorder;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class Husemv_order_dtl_frame extends Steframe {

  public Husemv_order_dtl_frame() throws HeadlessException {
    super("医院使用单对码管理");
  }

  protected CSteModel getStemodel() {
    return new Husemv_order_dtl_ste(this);
  }
  
  
  public static void main(String[] argv) {
	    Husemv_order_dtl_frame w;
	    (w = new Husemv_order_dtl_frame()).pack();
	    w.setVisible(true);
	  }
}
