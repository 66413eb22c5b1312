package com.callebex.npx.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npx.ste.ApIF;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;

import java.util.Vector;

/**
 * Stand-in for the NP framework's master/detail model with screen parameters, read as for the
 * single-table models (np_apvalue by this model's class name, else the Apinfo default).
 */
public abstract class CMdeModelAp extends CMdeModel implements ApIF {
	public CMdeModelAp(CFrame frame, String title) {
		super(frame, title);
	}

	public Vector<Apinfo> getParamapinfos() {
		return new Vector<Apinfo>();
	}

	/** Whether a detail row, once added and filled, is saved at once. */
	public void setSaveimmdiate(boolean saveimmdiate) {
		this.saveimmdiate = saveimmdiate;
	}

	/** Whether 新增 first clears the master rows shown. */
	public void setResetbeforenew(boolean resetbeforenew) {
		this.resetbeforenew = resetbeforenew;
	}

	/** The master's grid. */
	public CTable getTable() {
		return mastermodel.getTable();
	}

	public String getApvalue(String name) {
		return CSteModelAp.Aphelper.getApvalue(getClass().getName(), getParamapinfos(), name);
	}
}
