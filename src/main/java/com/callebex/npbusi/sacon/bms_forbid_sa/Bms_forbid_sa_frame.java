/*
 * Builds the tabbed forbid/restrict-sales window: one master model of forbid documents and two
 * detail tabs, customers first and goods second, each registered with the forbidid column on both
 * sides. The detail list is also handed back to the master model, whose confirm step reads it by
 * position, so the order the tabs are added in matters.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npbusi.sacon.bms_forbid_sa.custom.Bms_forbid_sa_custom_ste;
import com.callebex.npbusi.sacon.bms_forbid_sa.forbid.Bms_forbid_sa_ste;
import com.callebex.npbusi.sacon.bms_forbid_sa.goods.Bms_forbid_sa_goods_ste;
import com.callebex.pubsrv.ste.MultiTabMdeFrame;

import java.util.Vector;

/**
 * <p>Title: Bms_forbid_sa_frame主面板</p>
 * <p>Description: 禁限销管理</p>
 */
public class Bms_forbid_sa_frame extends MultiTabMdeFrame {
  public Bms_forbid_sa_frame() {
    super();
    setTitle("禁限销管理");
  }

  protected void createStes() {
	//子面板
	Vector<CSteModel> models = new Vector<CSteModel>();
	
	// getStemodel creates the master only once, so the cast below sees this same Bms_forbid_sa_ste
	// instance.
	CSteModel ste = getStemodel();
	CSteModel child = new Bms_forbid_sa_custom_ste(this, ste);	
	models.add( child);
	addDetailste(child, "forbidid", "forbidid");
	
	child = new Bms_forbid_sa_goods_ste(this,ste);	
	models.add( child);
	addDetailste(child, "forbidid", "forbidid");
    
	((Bms_forbid_sa_ste)ste).setDetailsModels(models);
  }

  protected CSteModel getStemodel() {
    if (stemodel == null) {
      stemodel = new Bms_forbid_sa_ste(this);
    }
    return stemodel;
  }

  protected int getHorizontalsize() {
    return 150;
  }

  public static void main(String[] args) {
	  Bms_forbid_sa_frame frame = new Bms_forbid_sa_frame();
    frame.pack();
    frame.setVisible(true);
  }
}
