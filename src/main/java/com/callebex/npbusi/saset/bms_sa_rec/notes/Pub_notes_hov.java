/*
 * Selection dialog over the notes model. createStemodel builds a Pub_notes_ste with no frame and
 * links it back to this dialog. getTable reads that model's table, so it needs createStemodel to
 * have run first. The query condition has no lines.
 */
package com.callebex.npbusi.saset.bms_sa_rec.notes;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;

public class Pub_notes_hov extends CStehovEx {
	private Pub_notes_ste ste ;
	protected CSteModel createStemodel() {
		ste = new Pub_notes_ste(null);
		ste.hov = this;
		return ste;
	}
	public CTable getTable() {
		return ste.getTable() ;
	}
	public Querycond getQuerycond() {
		Querycond cond = new Querycond();
		return cond;
	}
	 public String getDesc() {
	        return "选择承兑票据管理";
	 }
	 
	protected String getOtherwheres() {
		
		return super.getOtherwheres();
	}
	/**
	 * Rows are selected automatically, but the dialog does not return a choice on its own.
	 */
	protected boolean autoReturn(){
		return false;
	}
	protected boolean autoSelect(){
		return true;
	}
}
