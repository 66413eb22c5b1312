/*
 * Notes model over the view pub_notes_v, limited to rows where notestype is 1 and usestatus is 1.
 * Its hov field is set only when Pub_notes_hov creates it.
 */
package com.callebex.npbusi.saset.bms_sa_rec.notes;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;

public class Pub_notes_ste extends CSteModel{
	public Pub_notes_hov hov;
	public Pub_notes_ste(CFrame frame) {
		super(frame, "承兑票据管理");
	}
	public String getTablename() {
		return "pub_notes_v";
	}

	public String getSaveCommandString() {
		return "com.callebex.npbusi.pubdata.pub_notes.Pub_notes_ste.承兑票据管理";
	}
	/**
	 * Both fields are set to "1" before the base handler runs, so a new row still passes the
	 * filter from getOtherWheres.
	 */
	protected int on_new(int row){
		setItemValue(row, "usestatus", "1");
		setItemValue(row, "notestype", "1");
		return super.on_new(row);
	}
	public String getHovOtherWheres(int row, String columnname) {
		return super.getHovOtherWheres(row, columnname);
	}
	protected String getOtherWheres() {
		return "notestype = 1 and usestatus = 1";
	}
}
